package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class Kw1Test {
    // Reads only a string and an int.
    private class Decoder(private val text: String, private val number: Int) : kw1 {
        override fun z() = text

        override fun j() = number

        override fun A(descriptor: r58): Int = TODO()

        override fun B(): Boolean = TODO()

        override fun D(): Byte = TODO()

        override fun a(): d78 = TODO()

        override fun c(descriptor: r58): p81 = TODO()

        override fun k(descriptor: r58): kw1 = TODO()

        override fun n(): Long = TODO()

        override fun o(): Short = TODO()

        override fun p(): Float = TODO()

        override fun r(): Double = TODO()

        override fun s(): Boolean = TODO()

        override fun t(): Char = TODO()
    }

    @Test
    fun deserializerReadsItsValueThroughTheDecoder() {
        val pair =
            object : o22<Pair<String, Int>> {
                override fun deserialize(decoder: kw1) = decoder.z() to decoder.j()
            }
        assertEquals("id" to 7, Decoder("id", 7).y(pair))
    }
}
