/*
 * Holds colour and texture replacements for a model as parallel arrays of shorts. They are filled
 * either from editor text through StringUtils.parseColorMappings or from opcodes 40 and 41 in the
 * cache. writeColoursTextures emits them back in the same pair layout.
 */
package org.beldarex.rs3.cache.definition

import org.beldarex.rs3.app.util.StringUtils
import org.beldarex.rs3.core.buffer.read.Reader
import org.beldarex.rs3.core.buffer.write.Writer

/**
 * Model colours and textures replaced pairwise: opcode 40 for colours, 41 for textures, each a
 * count and then original, modified pairs of shorts.
 */
interface Recolourable {
    /**
     * Entry i of each original array is replaced by entry i of the matching modified array. The
     * two sides may differ in length, because text parsing fills them independently.
     */
    var originalColours: ShortArray?
    var modifiedColours: ShortArray?
    var originalTextureColours: ShortArray?
    var modifiedTextureColours: ShortArray?

    fun setChangedModelColors(text: String?) {
        // A null side from the parser leaves that array null. toShort keeps only the low 16 bits,
        // so 70000 is stored as 4464.
        StringUtils.parseColorMappings(text).let { (origInt, modInt) ->
            originalColours = origInt?.map(Int::toShort)?.toShortArray()
            modifiedColours = modInt?.map(Int::toShort)?.toShortArray()
        }
    }

    fun setChangedTextureColors(text: String?) {
        StringUtils.parseColorMappings(text).let { (origInt, modInt) ->
            originalTextureColours = origInt?.map(Int::toShort)?.toShortArray()
            modifiedTextureColours = modInt?.map(Int::toShort)?.toShortArray()
        }
    }

    /**
     * Colours are written before textures. Each group is skipped entirely when either of its two
     * arrays is null.
     */
    fun writeColoursTextures(writer: Writer) {
        writePairs(writer, 40, originalColours, modifiedColours)
        writePairs(writer, 41, originalTextureColours, modifiedTextureColours)
    }

    private fun writePairs(writer: Writer, opcode: Int, original: ShortArray?, modified: ShortArray?) {
        if (original == null || modified == null) {
            return
        }
        // When the arrays differ in length only the shorter count of pairs is written. With three
        // originals and two modified values, count is 2 and the third original is dropped.
        val count = minOf(original.size, modified.size)
        writer.writeByte(opcode)
        writer.writeByte(count)
        for (index in 0 until count) {
            writer.writeShort(original[index].toInt())
            writer.writeShort(modified[index].toInt())
        }
    }

    fun readColours(buffer: Reader) {
        val (original, modified) = readPairs(buffer)
        originalColours = original
        modifiedColours = modified
    }

    fun readTextures(buffer: Reader) {
        val (original, modified) = readPairs(buffer)
        originalTextureColours = original
        modifiedTextureColours = modified
    }

    /**
     * Pairs are stored interleaved: original, modified, original, modified. A count of 0 gives
     * empty arrays rather than null, so a later write still emits the opcode with count 0.
     */
    private fun readPairs(buffer: Reader): Pair<ShortArray, ShortArray> {
        val count = buffer.readUnsignedByte()
        val original = ShortArray(count)
        val modified = ShortArray(count)
        for (index in 0 until count) {
            original[index] = buffer.readShort().toShort()
            modified[index] = buffer.readShort().toShort()
        }
        return original to modified
    }
}
