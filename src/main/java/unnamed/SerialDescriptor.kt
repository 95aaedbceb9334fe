/*
 * An empty interface that Decoder's enum, structure and inline methods take.
 */
package unnamed

interface SerialDescriptor
