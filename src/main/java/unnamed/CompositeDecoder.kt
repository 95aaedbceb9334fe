/*
 * An empty interface that Decoder.beginStructure returns; it declares no members.
 */
package unnamed

interface CompositeDecoder
