package org.beldarex.rs3.core.buffer.read

/**
 * Big-endian reads from a byte array with a movable position.
 */
interface Reader {
    /**
     * Signed, -128 to 127.
     */
    fun readByte(): Int
    fun readUnsignedByte(): Int
    fun readShort(): Int
    fun readUnsignedShort(): Int
    /**
     * Three bytes, 0 to 16777215.
     */
    fun readUnsignedMedium(): Int
    fun readInt(): Int

    /**
     * One byte below 128, otherwise two bytes less 32768; the counterpart of Writer.writeSmart.
     */
    fun readSmart(): Int

    /**
     * cp1252 bytes up to a 0 byte, which is consumed.
     */
    fun readString(): String

    /**
     * Offset of the next byte to read.
     */
    fun position(): Int
    fun position(index: Int)
    fun array(): ByteArray
}
