package unnamed

/**
 * Only y has a body; every other member is left to implementations.
 */
interface kw1 {
    fun A(descriptor: r58): Int

    fun B(): Boolean

    fun D(): Byte

    fun a(): d78

    fun c(descriptor: r58): p81

    fun j(): Int

    fun k(descriptor: r58): kw1

    fun n(): Long

    fun o(): Short

    fun p(): Float

    fun r(): Double

    fun s(): Boolean

    fun t(): Char

    // Lets the deserializer read its value from this decoder.
    fun <T> y(deserializer: o22<T>): T = deserializer.deserialize(this)

    fun z(): String
}
