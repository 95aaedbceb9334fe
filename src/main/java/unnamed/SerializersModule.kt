/*
 * An empty interface that Decoder.getSerializersModule returns; it declares no members.
 */
package unnamed

interface SerializersModule
