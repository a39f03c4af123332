/*
 * Stand-in for com.displee:disio's reading buffer (see Buffer.kt): big-endian reads over a byte
 * array, only the members rs-cache-library calls.
 */
package com.displee.io.impl

import com.displee.io.Buffer

class InputBuffer(data: ByteArray) : Buffer(data) {
    fun remaining(): Int = data.size - offset

    fun readByte(): Byte = data[offset++]

    fun readUnsignedByte(): Int = readByte().toInt() and 0xFF

    fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun read24BitInt(): Int = (readUnsignedByte() shl 16) or readUnsignedShort()

    fun readInt(): Int = (readUnsignedShort() shl 16) or readUnsignedShort()

    /** Two bytes when the high bit is clear, else four bytes with that bit dropped. */
    fun readBigSmart(): Int = if (data[offset] < 0) readInt() and Int.MAX_VALUE else readUnsignedShort()

    fun readBytes(length: Int): ByteArray = ByteArray(length).also { readBytes(it) }

    fun readBytes(target: ByteArray) {
        System.arraycopy(data, offset, target, 0, target.size)
        offset += target.size
    }

    fun decryptXTEA(keys: IntArray, start: Int, end: Int) = xtea(data, keys, start, end, false)
}
