/*
 * Stand-in for com.displee:disio's writing buffer (see Buffer.kt): big-endian writes into a
 * growing byte array, only the members rs-cache-library calls.
 */
package com.displee.io.impl

import com.displee.io.Buffer

class OutputBuffer(capacity: Int) : Buffer(ByteArray(maxOf(capacity, 16))) {
    private fun ensure(extra: Int) {
        if (offset + extra > data.size) {
            data = data.copyOf(maxOf(data.size * 2, offset + extra))
        }
    }

    fun writeByte(value: Int): OutputBuffer {
        ensure(1)
        data[offset++] = value.toByte()
        return this
    }

    fun writeShort(value: Int): OutputBuffer = writeByte(value shr 8).writeByte(value)

    fun write24BitInt(value: Int): OutputBuffer = writeByte(value shr 16).writeShort(value)

    fun writeInt(value: Int): OutputBuffer = writeShort(value shr 16).writeShort(value)

    /** The counterpart of InputBuffer.readBigSmart: values below 32768 take two bytes. */
    fun writeBigSmart(value: Int): OutputBuffer =
        if (value in 0..Short.MAX_VALUE) writeShort(value) else writeInt(value or Int.MIN_VALUE)

    fun writeBytes(bytes: ByteArray): OutputBuffer = writeBytes(bytes, 0, bytes.size)

    fun writeBytes(bytes: ByteArray, start: Int, length: Int): OutputBuffer {
        ensure(length)
        System.arraycopy(bytes, start, data, offset, length)
        offset += length
        return this
    }

    fun encryptXTEA(keys: IntArray, start: Int, end: Int) = xtea(data, keys, start, end, true)
}
