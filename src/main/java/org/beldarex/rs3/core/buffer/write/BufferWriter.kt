/*
 * Writes big-endian values into a byte array that grows when a write would overrun it. It grows to
 * twice its size, or to exactly the needed size if that is larger. toArray returns a copy trimmed
 * to the bytes written.
 */
package org.beldarex.rs3.core.buffer.write

import org.beldarex.rs3.app.util.StringUtils

class BufferWriter(capacity: Int = 64) : Writer {
    private var buffer = ByteArray(maxOf(capacity, 1))
    private var position = 0

    private fun ensure(extra: Int) {
        if (position + extra > buffer.size) {
            buffer = buffer.copyOf(maxOf(buffer.size * 2, position + extra))
        }
    }

    override fun writeByte(value: Int) {
        ensure(1)
        buffer[position++] = value.toByte()
    }

    override fun writeShort(value: Int) {
        // toByte keeps only the low eight bits of each part, so writeShort(0x12345) writes 0x23
        // 0x45.
        writeByte(value shr 8)
        writeByte(value)
    }

    override fun writeMedium(value: Int) {
        writeByte(value shr 16)
        writeShort(value)
    }

    override fun writeInt(value: Int) {
        writeShort(value shr 16)
        writeShort(value)
    }

    override fun writeSmart(value: Int) {
        // Values from 128 up get the top bit the reader tests, so 200 becomes 0x80C8 and reads
        // back as 0x80C8 - 32768 = 200.
        if (value in 0 until 128) writeByte(value) else writeShort(value + 32768)
    }

    override fun writeString(value: String) {
        value.forEach { writeByte(StringUtils.toByte(it)) }
        writeByte(0)
    }

    override fun writeBytes(bytes: ByteArray) {
        ensure(bytes.size)
        bytes.copyInto(buffer, position)
        position += bytes.size
    }

    override fun toArray(): ByteArray = buffer.copyOf(position)
}
