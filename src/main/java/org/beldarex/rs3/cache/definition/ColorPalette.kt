package org.beldarex.rs3.cache.definition

import org.beldarex.rs3.core.buffer.read.Reader
import org.beldarex.rs3.core.buffer.write.Writer

/**
 * Palette indices used to recolour a model: opcode 42, a count and then one byte each.
 */
interface ColorPalette {
    var recolourPalette: ByteArray?

    fun writeRecolourPalette(writer: Writer) {
        val palette = recolourPalette ?: return
        writer.writeByte(42)
        // The count is one byte, so a palette must hold at most 255 entries to read back whole.
        writer.writeByte(palette.size)
        palette.forEach { writer.writeByte(it.toInt()) }
    }

    fun readRecolourPalette(buffer: Reader) {
        // The count is read unsigned; each entry is stored as a byte.
        recolourPalette = ByteArray(buffer.readUnsignedByte()) { buffer.readByte().toByte() }
    }
}
