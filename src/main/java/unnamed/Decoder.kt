package unnamed

/**
 * Only decodeSerializableValue has a body; every other member is left to implementations.
 */
interface Decoder {
    fun decodeEnum(descriptor: SerialDescriptor): Int

    fun decodeNotNullMark(): Boolean

    fun decodeByte(): Byte

    fun getSerializersModule(): SerializersModule

    fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder

    fun decodeInt(): Int

    fun decodeInline(descriptor: SerialDescriptor): Decoder

    fun decodeLong(): Long

    fun decodeShort(): Short

    fun decodeFloat(): Float

    fun decodeDouble(): Double

    fun decodeBoolean(): Boolean

    fun decodeChar(): Char

    // Lets the deserializer read its value from this decoder.
    fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T = deserializer.deserialize(this)

    fun decodeString(): String
}
