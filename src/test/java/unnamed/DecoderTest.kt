/*
 * Checks that Decoder's default decodeSerializableValue hands the decoder itself to the
 * deserializer, which then reads its value through the decoder's own methods.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class DecoderTest {
    // Reads only a string and an int.
    private class TextDecoder(private val text: String, private val number: Int) : Decoder {
        override fun decodeString() = text

        override fun decodeInt() = number

        override fun decodeEnum(descriptor: SerialDescriptor): Int = TODO()

        override fun decodeNotNullMark(): Boolean = TODO()

        override fun decodeByte(): Byte = TODO()

        override fun getSerializersModule(): SerializersModule = TODO()

        override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder = TODO()

        override fun decodeInline(descriptor: SerialDescriptor): Decoder = TODO()

        override fun decodeLong(): Long = TODO()

        override fun decodeShort(): Short = TODO()

        override fun decodeFloat(): Float = TODO()

        override fun decodeDouble(): Double = TODO()

        override fun decodeBoolean(): Boolean = TODO()

        override fun decodeChar(): Char = TODO()
    }

    @Test
    fun deserializerReadsItsValueThroughTheDecoder() {
        val pair =
            object : DeserializationStrategy<Pair<String, Int>> {
                // Reads the string first, then the int, and pairs them.
                override fun deserialize(decoder: Decoder) = decoder.decodeString() to decoder.decodeInt()
            }
        // decodeSerializableValue returns whatever deserialize builds: here "id" to 7.
        assertEquals("id" to 7, TextDecoder("id", 7).decodeSerializableValue(pair))
    }
}
