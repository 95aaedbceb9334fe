package unnamed

// Reads a value of type T from a Decoder.
interface DeserializationStrategy<T> {
    fun deserialize(decoder: Decoder): T
}
