/*
 * Reads item definitions from index 19 by the opcode loop of DefinitionDecoder. create supplies
 * the defaults, and the read extension applies each opcode's payload to the definition. Recolour,
 * palette and parameter opcodes are handed to the Recolourable, ColorPalette and Parameterized
 * helpers on ItemDefinition.
 */
package org.beldarex.rs3.cache.definition.decoder

import org.beldarex.rs3.cache.Cache
import org.beldarex.rs3.cache.DefinitionDecoder
import org.beldarex.rs3.cache.definition.data.ItemDefinition
import org.beldarex.rs3.core.buffer.read.Reader

/**
 * Reads item definitions from index 19, the inverse of ItemEncoder.
 */
class ItemDecoder(cache: Cache) : DefinitionDecoder<ItemDefinition>(cache, 19) {

    /**
     * A fresh definition for each id, so fields whose opcode never appears keep the constructor
     * defaults.
     */
    override fun create() = ItemDefinition()

    fun getAll(): MutableList<ItemDefinition> = decodeAll(8)

    override fun ItemDefinition.read(opcode: Int, buffer: Reader) {
        // There is no else branch, so an opcode not listed here consumes no bytes and the loop
        // reads the next byte as an opcode.
        when (opcode) {
            1 -> modelId = buffer.readUnsignedShort()
            2 -> name = buffer.readString()
            4 -> spriteScale = buffer.readUnsignedShort()
            5 -> spritePitch = buffer.readUnsignedShort()
            6 -> spriteCameraRoll = buffer.readUnsignedShort()
            7 -> spriteTranslateX = buffer.readShort()
            8 -> spriteTranslateY = buffer.readShort()
            // Opcodes 11, 16 and 65 carry no payload: their presence alone sets the flag.
            11 -> stackable = 1
            12 -> cost = buffer.readInt()
            16 -> members = true
            18 -> multiStackSize = buffer.readOptionalShort()
            23 -> primaryMaleModel = buffer.readOptionalShort()
            24 -> secondaryMaleModel = buffer.readOptionalShort()
            25 -> primaryFemaleModel = buffer.readOptionalShort()
            26 -> secondaryFemaleModel = buffer.readOptionalShort()
            in 30..34 -> floorOptions[opcode - 30] = buffer.readString()
            in 35..39 -> options[opcode - 35] = buffer.readString()
            // Opcodes 40 and 41 read a count byte and then that many original and modified short
            // pairs, filling the colour or texture arrays.
            40 -> readColours(buffer)
            41 -> readTextures(buffer)
            42 -> readRecolourPalette(buffer)
            65 -> exchangeable = true
            78 -> tertiaryMaleModel = buffer.readOptionalShort()
            79 -> tertiaryFemaleModel = buffer.readOptionalShort()
            90 -> primaryMaleDialogueHead = buffer.readOptionalShort()
            91 -> primaryFemaleDialogueHead = buffer.readOptionalShort()
            92 -> secondaryMaleDialogueHead = buffer.readOptionalShort()
            93 -> secondaryFemaleDialogueHead = buffer.readOptionalShort()
            95 -> spriteCameraYaw = buffer.readUnsignedShort()
            96 -> dummyItem = buffer.readUnsignedByte()
            97 -> noteId = buffer.readOptionalShort()
            98 -> notedTemplateId = buffer.readOptionalShort()
            in 100..109 -> {
                // Both stack arrays are created with 10 slots on the first opcode in 100..109.
                // Opcode 103 fills slot 3, and slots never named stay 0.
                val ids = stackIds ?: IntArray(10).also { stackIds = it }
                val amounts = stackAmounts ?: IntArray(10).also { stackAmounts = it }
                ids[opcode - 100] = buffer.readUnsignedShort()
                amounts[opcode - 100] = buffer.readUnsignedShort()
            }
            110 -> floorScaleX = buffer.readUnsignedShort()
            111 -> floorScaleZ = buffer.readUnsignedShort()
            112 -> floorScaleY = buffer.readUnsignedShort()
            // Signed byte, so values range from -128 to 127.
            113 -> ambience = buffer.readByte()
            // The byte is stored multiplied by 5, so a stored 3 becomes diffusion 15.
            114 -> diffusion = buffer.readByte() * 5
            115 -> team = buffer.readUnsignedByte()
            121 -> lendId = buffer.readOptionalShort()
            122 -> lendTemplateId = buffer.readOptionalShort()
            125 -> {
                // Each signed byte is shifted left by 2, that is multiplied by 4, so a stored -2
                // becomes -8. The same applies to opcode 126 for the female offsets.
                maleWieldX = buffer.readByte() shl 2
                maleWieldZ = buffer.readByte() shl 2
                maleWieldY = buffer.readByte() shl 2
            }
            126 -> {
                femaleWieldX = buffer.readByte() shl 2
                femaleWieldZ = buffer.readByte() shl 2
                femaleWieldY = buffer.readByte() shl 2
            }
            127 -> {
                primaryCursorOpcode = buffer.readOptionalByte()
                primaryCursor = buffer.readOptionalShort()
            }
            128 -> {
                secondaryCursorOpcode = buffer.readOptionalByte()
                secondaryCursor = buffer.readOptionalShort()
            }
            129 -> {
                primaryInterfaceCursorOpcode = buffer.readOptionalByte()
                primaryInterfaceCursor = buffer.readOptionalShort()
            }
            130 -> {
                secondaryInterfaceCursorOpcode = buffer.readOptionalByte()
                secondaryInterfaceCursor = buffer.readOptionalShort()
            }
            // A count byte followed by that many unsigned shorts; a count of 0 gives an empty
            // array, not null.
            132 -> campaigns = IntArray(buffer.readUnsignedByte()) { buffer.readUnsignedShort() }
            134 -> pickSizeShift = buffer.readUnsignedByte()
            139 -> singleNoteId = buffer.readOptionalShort()
            140 -> singleNoteTemplateId = buffer.readOptionalShort()
            // Opcode 249 holds the script parameters, read by Parameterized into a fresh map that
            // replaces any earlier one.
            249 -> readParameters(buffer)
        }
    }
}
