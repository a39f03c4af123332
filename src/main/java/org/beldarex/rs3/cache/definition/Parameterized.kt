package org.beldarex.rs3.cache.definition

import org.beldarex.rs3.core.buffer.read.Reader
import org.beldarex.rs3.core.buffer.write.Writer

/**
 * Script parameters, written last under opcode 249: a count, then for each a flag (1 for a
 * string), the key as three bytes and the value as a string or an int.
 */
interface Parameterized {
    var params: HashMap<Long, Any>?

    fun writeParameters(writer: Writer) {
        // Null or empty params write nothing, not even the opcode.
        val params = params?.takeIf { it.isNotEmpty() } ?: return
        writer.writeByte(249)
        // The count is one byte, so at most 255 params fit.
        writer.writeByte(params.size)
        params.forEach { (key, value) ->
            val string = value is String
            writer.writeByte(if (string) 1 else 0)
            // Only three bytes of the key are written; keys above 0xFFFFFF lose their high bits.
            writer.writeMedium(key.toInt())
            if (string) {
                writer.writeString(value as String)
            } else {
                // Any value that is not a String goes through toString().toInt(), so it must print
                // as an integer or this throws NumberFormatException.
                writer.writeInt(value.toString().toInt())
            }
        }
    }

    fun readParameters(buffer: Reader) {
        val count = buffer.readUnsignedByte()
        val map = HashMap<Long, Any>()
        repeat(count) {
            // Any flag other than 1 means an int value follows.
            val string = buffer.readUnsignedByte() == 1
            val key = buffer.readUnsignedMedium().toLong()
            map[key] = if (string) buffer.readString() else buffer.readInt()
        }
        params = map
    }
}
