/*
 * Serialises an item definition as a stream of opcode-prefixed fields that ends with a zero byte.
 * A field is written only when it differs from the value the code treats as its default, such as
 * 0, -1, 1, 128, 2000, null or false. An item left at those defaults therefore produces little
 * more than the terminator. The fixed opcodes appear in ascending order. Colour, texture, palette
 * and parameter blocks are written by the definition itself at their places in the stream.
 */
package org.beldarex.rs3.cache.definition.encoder

import org.beldarex.rs3.cache.definition.data.ItemDefinition
import org.beldarex.rs3.core.buffer.write.Writer

object ItemEncoder {
    fun write(writer: Writer, definition: ItemDefinition, members: ItemDefinition) {
        // Id -1 writes nothing at all, not even the terminating zero byte.
        if (definition.id == -1) {
            return
        }

        if (definition.modelId != 0) {
            writer.writeByte(1)
            writer.writeShort(definition.modelId)
        }
        // A blank name, or "null" in any casing, is left out.
        if (definition.name.isNotBlank() && definition.name.lowercase() != "null") {
            writer.writeByte(2)
            writer.writeString(definition.name)
        }

        // Sprite scale is omitted when it is 2000; the other sprite fields are omitted when they
        // are 0.
        if (definition.spriteScale != 2000) {
            writer.writeByte(4)
            writer.writeShort(definition.spriteScale)
        }

        if (definition.spritePitch != 0) {
            writer.writeByte(5)
            writer.writeShort(definition.spritePitch)
        }

        if (definition.spriteCameraRoll != 0) {
            writer.writeByte(6)
            writer.writeShort(definition.spriteCameraRoll)
        }

        if (definition.spriteTranslateX != 0) {
            writer.writeByte(7)
            var spriteTranslateX = definition.spriteTranslateX
            // Values below -32767 have 65536 added before the short is written, so -40000 becomes
            // 25536; values from -32767 to -1 are passed unchanged.
            if (spriteTranslateX < -32767) {
                spriteTranslateX += 65536
            }
            writer.writeShort(spriteTranslateX)
        }

        if (definition.spriteTranslateY != 0) {
            writer.writeByte(8)
            // Same adjustment as opcode 7.
            var spriteTranslateY = definition.spriteTranslateY
            if (spriteTranslateY < -32767) {
                spriteTranslateY += 65536
            }
            writer.writeShort(spriteTranslateY)
        }

        // Opcode 11 carries no payload; only the value 1 emits it.
        if (definition.stackable == 1) {
            writer.writeByte(11)
        }

        // Cost is written as a full int and is omitted when it is 1.
        if (definition.cost != 1) {
            writer.writeByte(12)
            writer.writeInt(definition.cost)
        }

        if (definition.members) {
            writer.writeByte(16)
        }

        // Model, stack-size, dialogue-head, note and lend ids below all use -1 to mean absent.
        if (definition.multiStackSize != -1) {
            writer.writeByte(18)
            writer.writeShort(definition.multiStackSize)
        }

        if (definition.primaryMaleModel != -1) {
            writer.writeByte(23)
            writer.writeShort(definition.primaryMaleModel)
        }

        if (definition.secondaryMaleModel != -1) {
            writer.writeByte(24)
            writer.writeShort(definition.secondaryMaleModel)
        }

        if (definition.primaryFemaleModel != -1) {
            writer.writeByte(25)
            writer.writeShort(definition.primaryFemaleModel)
        }

        if (definition.secondaryFemaleModel != -1) {
            writer.writeByte(26)
            writer.writeShort(definition.secondaryFemaleModel)
        }

        val floorOptions = definition.floorOptions
        // Floor option slots 0 to 4 map to opcodes 30 to 34, so slot 3 holding "Light" writes 33
        // and then the string. Null slots are skipped, and slot 2 is also skipped when it is
        // exactly "Take". The array needs at least five entries.
        for (index in 0 until 5) {
            val option = floorOptions[index]
            if (!(index == 2 && option == "Take")) {
                if (option != null) {
                    writer.writeByte(30 + index)
                    writer.writeString(option)
                }
            }
        }

        val options = definition.options
        // Inventory option slots map to opcodes 35 to 39. Slot 4 equal to "Drop" is left out, as
        // are null slots. This array also needs at least five entries.
        for (index in 0 until 5) {
            val option = options[index]
            if (!(index == 4 && option == "Drop")) {
                if (option != null) {
                    writer.writeByte(35 + index)
                    writer.writeString(option)
                }
            }
        }

        definition.writeColoursTextures(writer)
        definition.writeRecolourPalette(writer)

        if (definition.exchangeable) {
            writer.writeByte(65)
        }

        if (definition.tertiaryMaleModel != -1) {
            writer.writeByte(78)
            writer.writeShort(definition.tertiaryMaleModel)
        }

        if (definition.tertiaryFemaleModel != -1) {
            writer.writeByte(79)
            writer.writeShort(definition.tertiaryFemaleModel)
        }

        if (definition.primaryMaleDialogueHead != -1) {
            writer.writeByte(90)
            writer.writeShort(definition.primaryMaleDialogueHead)
        }

        if (definition.primaryFemaleDialogueHead != -1) {
            writer.writeByte(91)
            writer.writeShort(definition.primaryFemaleDialogueHead)
        }

        if (definition.secondaryMaleDialogueHead != -1) {
            writer.writeByte(92)
            writer.writeShort(definition.secondaryMaleDialogueHead)
        }

        if (definition.secondaryFemaleDialogueHead != -1) {
            writer.writeByte(93)
            writer.writeShort(definition.secondaryFemaleDialogueHead)
        }

        if (definition.spriteCameraYaw != 0) {
            writer.writeByte(95)
            writer.writeShort(definition.spriteCameraYaw)
        }

        // Unlike most fields here, this value is written as a single byte.
        if (definition.dummyItem != 0) {
            writer.writeByte(96)
            writer.writeByte(definition.dummyItem)
        }

        if (definition.noteId != -1) {
            writer.writeByte(97)
            writer.writeShort(definition.noteId)
        }

        if (definition.notedTemplateId != -1) {
            writer.writeByte(98)
            writer.writeShort(definition.notedTemplateId)
        }

        val stackIds = definition.stackIds
        val stackAmounts = definition.stackAmounts
        // Both arrays must be non-null and hold at least ten entries. Pair i is written as opcode
        // 100+i followed by id and amount shorts, so index 3 with id 995 and amount 5 writes 103,
        // 995, 5. Pairs where both values are 0 are dropped.
        if (stackIds != null && stackAmounts != null) {
            for (i in 0 until 10) {
                val stackId = stackIds[i]
                val stackAmount = stackAmounts[i]
                if (stackId != 0 || stackAmount != 0) {
                    writer.writeByte(100 + i)
                    writer.writeShort(stackId)
                    writer.writeShort(stackAmount)
                }
            }
        }

        // Each floor scale is omitted at 128; opcodes 110, 111 and 112 carry X, Z and Y, in that
        // order.
        if (definition.floorScaleX != 128) {
            writer.writeByte(110)
            writer.writeShort(definition.floorScaleX)
        }

        if (definition.floorScaleZ != 128) {
            writer.writeByte(111)
            writer.writeShort(definition.floorScaleZ)
        }

        if (definition.floorScaleY != 128) {
            writer.writeByte(112)
            writer.writeShort(definition.floorScaleY)
        }

        if (definition.ambience != 0) {
            writer.writeByte(113)
            writer.writeByte(definition.ambience)
        }

        if (definition.diffusion != 0) {
            writer.writeByte(114)
            // Diffusion is stored as an integer divided by 5, so 37 writes 7. Values from 1 to 4
            // write 0, but the opcode still appears.
            writer.writeByte(definition.diffusion / 5)
        }

        if (definition.team != 0) {
            writer.writeByte(115)
            writer.writeByte(definition.team)
        }

        if (definition.lendId != -1) {
            writer.writeByte(121)
            writer.writeShort(definition.lendId)
        }
        if (definition.lendTemplateId != -1) {
            writer.writeByte(122)
            writer.writeShort(definition.lendTemplateId)
        }

        // Any non-zero axis causes all three axes to be written. Each is shifted right by 2, so 10
        // gives 2, and -5 gives -2 because the arithmetic shift rounds toward negative infinity.
        if (definition.maleWieldX != 0 || definition.maleWieldZ != 0 || definition.maleWieldY != 0) {
            writer.writeByte(125)
            writer.writeByte(definition.maleWieldX shr 2)
            writer.writeByte(definition.maleWieldZ shr 2)
            writer.writeByte(definition.maleWieldY shr 2)
        }

        if (definition.femaleWieldX != 0 || definition.femaleWieldZ != 0 || definition.femaleWieldY != 0) {
            writer.writeByte(126)
            writer.writeByte(definition.femaleWieldX shr 2)
            writer.writeByte(definition.femaleWieldZ shr 2)
            writer.writeByte(definition.femaleWieldY shr 2)
        }

        // Each cursor opcode is written when either half of its pair is not -1, so the other half
        // can go out as -1.
        if (definition.primaryCursorOpcode != -1 || definition.primaryCursor != -1) {
            writer.writeByte(127)
            writer.writeByte(definition.primaryCursorOpcode)
            writer.writeShort(definition.primaryCursor)
        }

        if (definition.secondaryCursorOpcode != -1 || definition.secondaryCursor != -1) {
            writer.writeByte(128)
            writer.writeByte(definition.secondaryCursorOpcode)
            writer.writeShort(definition.secondaryCursor)
        }

        if (definition.primaryInterfaceCursorOpcode != -1 || definition.primaryInterfaceCursor != -1) {
            writer.writeByte(129)
            writer.writeByte(definition.primaryInterfaceCursorOpcode)
            writer.writeShort(definition.primaryInterfaceCursor)
        }

        if (definition.secondaryInterfaceCursorOpcode != -1 || definition.secondaryInterfaceCursor != -1) {
            writer.writeByte(130)
            writer.writeByte(definition.secondaryInterfaceCursorOpcode)
            writer.writeShort(definition.secondaryInterfaceCursor)
        }

        val campaigns = definition.campaigns
        if (campaigns != null) {
            // The count goes out as one byte before the campaign shorts. An empty but non-null
            // array still writes opcode 132 with a count of 0.
            writer.writeByte(132)
            writer.writeByte(campaigns.size)
            for (campaign in campaigns) {
                writer.writeShort(campaign)
            }
        }

        if (definition.pickSizeShift != 0) {
            writer.writeByte(134)
            writer.writeByte(definition.pickSizeShift)
        }

        if (definition.singleNoteId != -1) {
            writer.writeByte(139)
            writer.writeShort(definition.singleNoteId)
        }

        if (definition.singleNoteTemplateId != -1) {
            writer.writeByte(140)
            writer.writeShort(definition.singleNoteTemplateId)
        }

        // Parameters come last, directly before the zero byte that ends the definition.
        definition.writeParameters(writer)

        writer.writeByte(0)
    }
}
