package org.beldarex.rs3.cache

import org.beldarex.rs3.core.buffer.read.Reader
import org.beldarex.rs3.core.buffer.write.Writer

/**
 * A definition that turns into another by the value of a varbit or varp. The last transform is
 * the default one, used when the value is out of range; -1 means none.
 */
interface Transforms {
    var varbit: Int
    var varp: Int
    var transforms: IntArray?

    /**
     * Written under op when the default is -1, under opWithDefault with the default otherwise:
     * varbit, varp, [default], count, then count ids.
     */
    fun writeTransforms(writer: Writer, op: Int, opWithDefault: Int) {
        // Null or empty transforms write nothing.
        val transforms = transforms?.takeIf { it.isNotEmpty() } ?: return
        // The last entry is the default. It is written apart from the count and never as one of
        // the ids.
        val default = transforms.last()
        writer.writeByte(if (default == -1) op else opWithDefault)
        writer.writeShort(varbit)
        writer.writeShort(varp)
        if (default != -1) {
            writer.writeShort(default)
        }
        // Example: [10, 11, 12, 5] writes opWithDefault, varbit, varp, 5, count 3, then 10, 11,
        // 12.
        writer.writeByte(transforms.size - 1)
        for (index in 0 until transforms.size - 1) {
            writer.writeShort(transforms[index])
        }
    }

    fun readTransforms(buffer: Reader, withDefault: Boolean) {
        varbit = buffer.readShort()
        varp = buffer.readShort()
        val default = if (withDefault) buffer.readShort() else -1
        val count = buffer.readUnsignedByte()
        // The default, or -1 without one, becomes the last element, so count + 1 elements result
        // and a write gives the same bytes back.
        transforms = IntArray(count + 1) { if (it < count) buffer.readShort() else default }
    }
}
