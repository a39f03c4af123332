package org.beldarex.rs3.core.buffer.write

/**
 * Big-endian writes into a growing byte array.
 */
interface Writer {
    /**
     * Only the low 8 bits of value are written.
     */
    fun writeByte(value: Int)
    fun writeShort(value: Int)
    fun writeMedium(value: Int)
    fun writeInt(value: Int)

    /**
     * One byte below 128, otherwise two bytes holding value + 32768.
     */
    fun writeSmart(value: Int)

    /**
     * cp1252 bytes ended by a 0 byte.
     */
    fun writeString(value: String)
    /**
     * Raw bytes with no length prefix or terminator.
     */
    fun writeBytes(bytes: ByteArray)
    fun toArray(): ByteArray
}
