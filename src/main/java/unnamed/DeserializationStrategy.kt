package unnamed

// Reads a value of type T from a kw1 decoder.
interface o22<T> {
    fun deserialize(decoder: kw1): T
}
