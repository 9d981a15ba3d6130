// Host stand-in: com.e1c.g5rt.bytes (the host's immutable byte string).
package com.e1c.g5rt.bytes

/** Immutable bytes, equal by content. */
class ByteString private constructor(private val bytes: ByteArray) {

    fun toByteArray(): ByteArray = bytes.copyOf()

    fun size(): Int = bytes.size

    /** Splits the bytes into chunks of [chunkSize] bytes (the last one may be shorter). */
    fun splitToChunks(chunkSize: Int): List<ByteString> =
        (bytes.indices step chunkSize).map { ByteString(bytes.copyOfRange(it, minOf(it + chunkSize, bytes.size))) }

    override fun equals(other: Any?): Boolean = other is ByteString && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        @JvmStatic
        fun copyFrom(bytes: ByteArray): ByteString = ByteString(bytes.copyOf())

        /** Concatenates the given byte strings. */
        @JvmStatic
        fun copyFrom(parts: Iterable<ByteString>): ByteString =
            ByteString(parts.fold(ByteArray(0)) { acc, part -> acc + part.bytes })
    }
}
