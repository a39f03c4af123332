/*
 * Serializes an NPC definition as a run of opcode records: each field that differs from its fixed
 * default becomes a one-byte opcode followed by its payload, and fields left at their default
 * produce nothing. Records come out in a fixed order, with helper extensions on the definition
 * called at set points for colours/textures, transforms and parameters, and a 0 byte closes the
 * run. A second definition supplies members options, which fill only the option slots the main
 * definition leaves null.
 */
package org.beldarex.rs3.cache.definition.encoder

import org.beldarex.rs3.cache.definition.data.NPCDefinition
import org.beldarex.rs3.core.buffer.write.Writer

object NPCEncoder {
    fun write(
        writer: Writer,
        definition: NPCDefinition,
        members: NPCDefinition
    ) = with(writer) {
        // A definition with id -1 produces no bytes at all, not even the closing 0 terminator.
        if (definition.id == -1) return

        // The model record is a count byte then one short per id; only a null array skips it, so
        // an empty array still writes 1 followed by a count of 0.
        definition.modelIds?.apply {
            writeByte(1)
            writeByte(size)
            forEach(::writeShort)
        }

        definition.name.apply {
            // The literal string "null" is treated like an absent name and skipped.
            if (this != "null") {
                writeByte(2)
                writeString(this)
            }
        }

        if (definition.size != 1) {
            writeByte(12)
            writeByte(definition.size)
        }

        val options = definition.options
        // Slots 0 to 4 map to opcodes 30 to 34, so an option in slot 2 is written under 32; the
        // array must hold at least five entries or indexing throws.
        for (index in 0 until 5) {
            val option = options[index]
            if (option != null) {
                writeByte(30 + index)
                writeString(option)
            }
        }

        with(definition) {
            writeColoursTextures(writer)

            // Palette entries are converted with toInt and written as shorts after a count byte.
            recolourPalette?.apply {
                writeByte(42)
                writeByte(size)
                forEach { writeShort(it.toInt()) }
            }

            dialogueModels?.apply {
                writeByte(60)
                writeByte(size)
                forEach(::writeShort)
            }

            // Opcode 93 is a bare flag with no payload, emitted only when the dot is turned off.
            if (!drawMinimapDot) {
                writeByte(93)
            }

            if (combat != -1) {
                writeByte(95)
                writeShort(combat)
            }

            if (scaleXY != 128) {
                writeByte(97)
                writeShort(scaleXY)
            }

            if (scaleZ != 0x80) {
                writeByte(98)
                writeShort(scaleZ)
            }

            if (priorityRender) {
                writeByte(99)
            }

            if (lightModifier != 0) {
                writeByte(100)
                writeByte(lightModifier)
            }

            if (shadowModifier != 0) {
                writeByte(101)
                // Integer division by 5, so 25 and 29 both write 5.
                writeByte(shadowModifier / 5)
            }

            if (headIcon != -1) {
                writeByte(102)
                writeShort(headIcon)
            }

            if (rotation != 32) {
                writeByte(103)
                writeShort(rotation)
            }

            // Transforms are written by a helper given 106 and 118 here; the object encoder passes
            // 77 and 92 to the same helper.
            writeTransforms(writer, 106, 118)

            if (!clickable) {
                writeByte(107)
            }

            if (!slowWalk) {
                writeByte(109)
            }

            if (!animateIdle) {
                writeByte(111)
            }

            if (primaryShadowColour != 0 || secondaryShadowColour != 0) {
                writeByte(113)
                writeShort(primaryShadowColour)
                writeShort(secondaryShadowColour)
            }

            // Both bytes go out together once either modifier leaves its default pair of -96 and
            // -16.
            if (primaryShadowModifier != -96 || secondaryShadowModifier != -16) {
                writeByte(114)
                writeByte(primaryShadowModifier)
                writeByte(secondaryShadowModifier)
            }

            if (walkMask != 0) {
                writeByte(119)
                writeByte(walkMask)
            }

            translations?.apply {
                writeByte(121)

                // Only non-null entries are written, each tagged with its array index: [null, [4,
                // 5, 6]] writes 121, a count of 1, then 1, 4, 5, 6. Each non-null entry needs at
                // least three values.
                val count = count { it != null }
                writeByte(count)

                forEachIndexed { index, translation ->
                    if (translation != null) {
                        writeByte(index)
                        writeByte(translation[0])
                        writeByte(translation[1])
                        writeByte(translation[2])
                    }
                }
            }

            if (hitbarSprite != -1) {
                writeByte(122)
                writeShort(hitbarSprite)
            }

            if (height != -1) {
                writeByte(123)
                writeShort(height)
            }

            if (respawnDirection != 4) {
                writeByte(125)
                writeByte(respawnDirection)
            }

            if (renderEmote != -1) {
                writeByte(127)
                writeShort(renderEmote)
            }

            // The four sounds and the distance form one record, so changing any one of them writes
            // all five values.
            if (idleSound != -1 ||
                crawlSound != -1 ||
                walkSound != -1 ||
                runSound != -1 ||
                soundDistance != 0) {

                writeByte(134)

                writeShort(idleSound)
                writeShort(crawlSound)
                writeShort(walkSound)
                writeShort(runSound)
                writeByte(soundDistance)
            }

            if (primaryCursorOp != -1 || primaryCursor != -1) {
                writeByte(135)
                writeByte(primaryCursorOp)
                writeShort(primaryCursor)
            }

            if (secondaryCursorOp != -1 || secondaryCursor != -1) {
                writeByte(136)
                writeByte(secondaryCursorOp)
                writeShort(secondaryCursor)
            }

            if (attackCursor != -1) {
                writeByte(137)
                writeShort(attackCursor)
            }

            if (armyIcon != -1) {
                writeByte(138)
                writeShort(armyIcon)
            }

            if (spriteId != -1) {
                writeByte(139)
                writeShort(spriteId)
            }

            if (ambientSoundVolume != 255) {
                writeByte(140)
                writeByte(ambientSoundVolume)
            }

            if (visiblePriority) {
                writeByte(141)
            }

            if (mapFunction != -1) {
                writeByte(142)
                writeShort(mapFunction)
            }

            if (invisiblePriority) {
                writeByte(143)
            }

            // A members option fills a slot only when options at that index is null: with slot 1
            // empty and a members option present there, 151 and the string are written.
            val membersOptions = members.options
            for (index in 0 until 5) {
                val defOption = options[index]
                if (defOption != null) continue
                val option = membersOptions[index]
                if (option != null) {
                    writeByte(150 + index)
                    writeString(option)
                }
            }

            if (hue != 0 || saturation != 0 || lightness != 0 || opacity != 0) {
                writeByte(155)
                writeByte(hue)
                writeByte(saturation)
                writeByte(lightness)
                writeByte(opacity)
            }

            // Only the values 1 and 0 produce a flag, 158 and 159 respectively; any other index
            // writes neither.
            if (mainOptionIndex == 1) {
                writeByte(158)
            }

            if (mainOptionIndex == 0) {
                writeByte(159)
            }

            campaigns?.apply {
                writeByte(160)
                writeByte(size)
                forEach(::writeShort)
            }

            if (vorbis) {
                writeByte(162)
            }

            if (anInt2803 != -1) {
                writeByte(163)
                writeByte(anInt2803)
            }

            // Both shorts are written together when either value differs from 256.
            if (anInt2844 != 256 || anInt2852 != 256) {
                writeByte(164)
                writeShort(anInt2844)
                writeShort(anInt2852)
            }

            if (anInt2831 != 0) {
                writeByte(165)
                writeByte(anInt2831)
            }

            // The next opcode, not 165 again, so a decoder can tell this field from the one above.
            if (anInt2862 != 0) {
                writeByte(166)
                writeByte(anInt2862)
            }

            writeParameters(writer)
            // The 0 byte ends the opcode run and follows the parameter record.
            writeByte(0)
        }
    }

}
