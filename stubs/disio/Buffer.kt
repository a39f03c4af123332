/*
 * Stand-in for com.displee:disio, which no registry here serves. It holds only the members that
 * com.displee:rs-cache-library 7.1.0 calls, written from those calls.
 */
package com.displee.io

import java.math.BigInteger

abstract class Buffer(protected var data: ByteArray) {
    var offset = 0

    fun raw(): ByteArray = data

    /** The bytes from start, by default everything written or read so far. */
    fun array(start: Int = 0, length: Int = offset): ByteArray = data.copyOfRange(start, start + length)

    companion object {
        fun cryptRSA(data: ByteArray, exponent: BigInteger, modulus: BigInteger): ByteArray =
            BigInteger(data).modPow(exponent, modulus).toByteArray()

        /** XTEA over the whole 8-byte blocks between start and end, 32 rounds. */
        internal fun xtea(data: ByteArray, keys: IntArray, start: Int, end: Int, encrypt: Boolean) {
            val delta = -0x61c88647
            var block = start
            while (block + 8 <= end) {
                var v0 = readInt(data, block)
                var v1 = readInt(data, block + 4)
                if (encrypt) {
                    var sum = 0
                    repeat(32) {
                        v0 += (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + keys[sum and 3])
                        sum += delta
                        v1 += (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + keys[(sum ushr 11) and 3])
                    }
                } else {
                    var sum = delta * 32
                    repeat(32) {
                        v1 -= (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + keys[(sum ushr 11) and 3])
                        sum -= delta
                        v0 -= (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + keys[sum and 3])
                    }
                }
                writeInt(data, block, v0)
                writeInt(data, block + 4, v1)
                block += 8
            }
        }

        private fun readInt(data: ByteArray, at: Int): Int =
            ((data[at].toInt() and 0xFF) shl 24) or ((data[at + 1].toInt() and 0xFF) shl 16) or
                ((data[at + 2].toInt() and 0xFF) shl 8) or (data[at + 3].toInt() and 0xFF)

        private fun writeInt(data: ByteArray, at: Int, value: Int) {
            data[at] = (value ushr 24).toByte()
            data[at + 1] = (value ushr 16).toByte()
            data[at + 2] = (value ushr 8).toByte()
            data[at + 3] = value.toByte()
        }
    }
}
