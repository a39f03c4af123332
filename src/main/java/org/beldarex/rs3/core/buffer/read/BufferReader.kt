/*
 * Reads big-endian values from a byte array at a cursor that every read advances. Wider reads are
 * built from narrower ones, so the most significant byte comes first.
 */
package org.beldarex.rs3.core.buffer.read

import org.beldarex.rs3.app.util.StringUtils

class BufferReader(private val buffer: ByteArray) : Reader {
    private var position = 0

    override fun readByte(): Int = buffer[position++].toInt()

    override fun readUnsignedByte(): Int = readByte() and 0xFF

    override fun readShort(): Int = readUnsignedShort().toShort().toInt()

    override fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()

    override fun readUnsignedMedium(): Int = (readUnsignedByte() shl 16) or readUnsignedShort()

    override fun readInt(): Int = (readUnsignedShort() shl 16) or readUnsignedShort()

    /**
     * Peeks at the byte without advancing. A first byte of 128 or more means two bytes, so 0x80
     * 0x05 reads as 0x8005 - 32768 = 5.
     */
    override fun readSmart(): Int =
        if ((buffer[position].toInt() and 0xFF) < 128) readUnsignedByte() else readUnsignedShort() - 32768

    override fun readString(): String = StringUtils.readCp1252String(this)

    override fun position(): Int = position

    override fun position(index: Int) {
        position = index
    }

    override fun array(): ByteArray = buffer
}
