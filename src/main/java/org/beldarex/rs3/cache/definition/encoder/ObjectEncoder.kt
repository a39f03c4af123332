/*
 * Serializes an object definition as opcode records, each a one-byte opcode plus payload, ending
 * with a 0 byte. The earlier records are written only when a field differs from the matching field
 * of a base definition, so that part of the output records changes against the base; the later
 * ones are compared with fixed defaults instead. The base also supplies the members options for
 * slots the definition leaves null. Helper extensions on the definition are called at fixed points
 * for colours/textures, the palette, transforms and parameters.
 */
package org.beldarex.rs3.cache.definition.encoder

import org.beldarex.rs3.cache.definition.data.ObjectDefinition
import org.beldarex.rs3.core.buffer.write.Writer
import kotlin.math.roundToInt

object ObjectEncoder {
    fun write(
        writer: Writer,
        def: ObjectDefinition,
        base: ObjectDefinition
    ) = with(writer) {
        // Id -1 yields no output, not even the terminator.
        if (def.id == -1) return

        val ids = def.modelIds
        val types = def.modelTypes

        // The model record needs both arrays present and equal in length, and is written only if
        // either differs in content from the base; each entry is a short id followed by a byte
        // type.
        if (ids != null && types != null && ids.size == types.size) {
            if (!ids.contentEquals(base.modelIds) || !types.contentEquals(base.modelTypes)) {
                writeByte(1)

                writeByte(ids.size)

                ids.indices.forEach {
                    writeShort(ids[it])
                    writeByte(types[it])
                }
            }
        }

        val name = def.name
        // A name is written when it differs from the base's and is neither null nor the literal
        // "null".
        if (name != base.name && name != null && name != "null") {
            writeByte(2)
            writeString(name)
        }

        if (def.sizeX != base.sizeX) {
            writeByte(14)
            writeByte(def.sizeX)
        }

        if (def.sizeY != base.sizeY) {
            writeByte(15)
            writeByte(def.sizeY)
        }

        // A difference only leads to output when blocksSky is false and solid is 0 or 1, giving
        // opcode 17 or 18; any other combination writes nothing here.
        if (def.blocksSky != base.blocksSky || def.solid != base.solid) {
            when {
                !def.blocksSky && def.solid == 0 -> writeByte(17)
                !def.blocksSky && def.solid == 1 -> writeByte(18)
            }
        }

        if (def.interactive != base.interactive) {
            writeByte(19)
            writeByte(def.interactive)
        }

        // Opcode 21 is written only when contouredGround is 1 against a base that is not 1.
        if (def.contouredGround.toInt() == 1 && base.contouredGround.toInt() != 1) {
            writeByte(21)
        }

        if (def.delayShading != base.delayShading) {
            if (def.delayShading) {
                writeByte(22)
            }
        }

        if (def.cullingType != base.cullingType && def.cullingType == 1) {
            writeByte(23)
        }

        def.animations?.also {
            if (base.animations == null || !it.contentEquals(base.animations)) {
                writeByte(24)
                writeShort(it[0])
            }
        }

        if (def.solid == 1) {
            if (def.solid != base.solid) {
                writeByte(27)
            }
        }

        if (def.offsetMultiplier != base.offsetMultiplier) {
            writeByte(28)
            writeByte(def.offsetMultiplier)
        }

        if (def.brightness != base.brightness) {
            writeByte(29)
            writeByte(def.brightness)
        }

        // Each non-null slot is compared with the base's slot at the same index; a matching or
        // null slot is skipped, and slot index maps to opcode 30 plus index.
        def.options?.also {
            if (it != base.options) {
                val baseOptions = base.options
                it.forEachIndexed { index, s ->
                    if (s == null) return@forEachIndexed
                    if (baseOptions == null || baseOptions.getOrNull(index) != s) {
                        writeByte(30 + index)
                        writeString(s)
                    }
                }
            }
        }

        if (def.contrast != base.contrast) {
            writeByte(39)
            // Integer division by 5: a contrast of 30 writes 6.
            writeByte(def.contrast / 5)
        }

        def.writeColoursTextures(writer)
        def.writeRecolourPalette(writer)

        if (def.mirrored != base.mirrored) {
            if (def.mirrored) {
                writeByte(62)
            }
        }

        if (def.castsShadow != base.castsShadow) {
            if (!def.castsShadow) {
                writeByte(64)
            }
        }

        if (def.modelSizeX != base.modelSizeX) {
            writeByte(65)
            writeShort(def.modelSizeX)
        }

        if (def.modelSizeZ != base.modelSizeZ) {
            writeByte(66)
            writeShort(def.modelSizeZ)
        }

        if (def.modelSizeY != base.modelSizeY) {
            writeByte(67)
            writeShort(def.modelSizeY)
        }

        if (def.blockFlag != base.blockFlag) {
            writeByte(69)
            writeByte(def.blockFlag)
        }

        if (def.offsetX != base.offsetX) {
            writeByte(70)
            // Offsets are stored divided by 4 through an arithmetic shift, so 40 writes 10 and -8
            // writes -2.
            writeShort(def.offsetX shr 2)
        }

        if (def.offsetZ != base.offsetZ) {
            writeByte(71)
            writeShort(def.offsetZ shr 2)
        }

        if (def.offsetY != base.offsetY) {
            writeByte(72)
            writeShort(def.offsetY shr 2)
        }

        if (def.blocksLand != base.blocksLand) {
            if (def.blocksLand) {
                writeByte(73)
            }
        }

        if (def.ignoreOnRoute != base.ignoreOnRoute) {
            if (def.ignoreOnRoute) {
                writeByte(74)
            }
        }

        if (def.supportItems != base.supportItems) {
            writeByte(75)
            writeByte(def.supportItems)
        }

        def.writeTransforms(writer, 77, 92)

        if (def.ambientSoundId != base.ambientSoundId || def.ambientSoundMinDelay != base.ambientSoundMinDelay) {
            writeByte(78)
            writeShort(def.ambientSoundId)
            writeByte(def.ambientSoundMinDelay)
        }

        if (def.ambientSoundId != -1 || def.ambientSoundMinDelay != 0) {
            writeByte(78)
            writeShort(def.ambientSoundId)
            writeByte(def.ambientSoundMinDelay)
        }

        // Opcode 79 carries the max delay and animation id as shorts, then the min delay and the
        // id count as bytes, then one short per alternate id.
        def.alternateModelIds?.apply {
            writeByte(79)
            writeShort(def.ambientSoundMaxDelay)
            writeShort(def.animationId)
            writeByte(def.ambientSoundMinDelay)
            writeByte(size)
            forEach(::writeShort)
        }

        if (def.contouredGround.toInt() == 2) {
            writeByte(81)
            // Integer division by 256 is written as a byte: a configId of 1000 writes 3.
            writeByte(def.configId / 256)
        }

        if (def.hideMinimap) {
            writeByte(82)
        }

        if (!def.isSolidFlag) {
            writeByte(88)
        }

        if (!def.animateImmediately) {
            writeByte(89)
        }

        if (def.isMembers) {
            writeByte(91)
        }

        if (def.contouredGround.toInt() == 3) {
            // With contouredGround 3, configId picks the encoding: below 32767 it goes as a short
            // under 93, and from 32767 up as an int under 162 further down; 40000, for example,
            // uses 162.
            if (def.configId < 32767) {
                writeByte(93)
                writeShort(def.configId)
            }
        }

        if (def.contouredGround.toInt() == 4) {
            writeByte(94)
        }

        if (def.contouredGround.toInt() == 5) {
            writeByte(95)
        }

        if (def.adjustMapSceneRotation) {
            writeByte(97)
        }

        if (def.hasAnimation) {
            writeByte(98)
        }

        // Frame count and duration form one record, written whenever either leaves -1.
        if (def.animationFrameCount != -1 || def.animationDuration != -1) {
            writeByte(99)
            writeByte(def.animationFrameCount)
            writeShort(def.animationDuration)
        }

        if (def.unknownAnimationField != -1 || def.unknownField1 != -1) {
            writeByte(100)
            writeByte(def.unknownAnimationField)
            writeShort(def.unknownField1)
        }

        if (def.mapSceneRotation != 0) {
            writeByte(101)
            writeByte(def.mapSceneRotation)
        }

        if (def.mapSceneId != -1) {
            writeByte(102)
            writeShort(def.mapSceneId)
        }

        if (def.cullingType == 0) {
            writeByte(103)
        }

        if (def.brightnessOverride != 255) {
            writeByte(104)
            writeByte(def.brightnessOverride)
        }

        if (def.invertMapScene) {
            writeByte(105)
        }

        val defPercents = def.percents
        val defAnimations = def.animations
        // Each animation is followed by its weight as a share of the percent total, scaled to 100
        // and rounded: percents [1, 3] write 25 and 75. percents must be at least as long as
        // animations, and a total of 0 gives NaN, which roundToInt rejects by throwing.
        if (defPercents != null && defAnimations != null) {
            writeByte(106)
            writeByte(defAnimations.size)
            val percentTotal = defPercents.sum()
            defAnimations.indices.forEach { index ->
                writeShort(defAnimations[index])

                val percent = defPercents[index].toDouble()
                writeByte((percent / percentTotal.toDouble() * 100.0).roundToInt())
            }
        }

        if (def.mapDefinitionId != -1) {
            writeByte(107)
            writeShort(def.mapDefinitionId)
        }

        val membersOptions = base.options
        if (membersOptions != null) {
            for (index in 0 until 5) {
                // As in NPCEncoder, a members option is written only where the definition's own
                // option is null, so a slot never carries both a 30+ and a 150+ opcode.
                val option = def.options[index]
                if (option == null) {
                    val membersOption = membersOptions[index]
                    if (membersOption != null) {
                        writeByte(150 + index)
                        writeString(membersOption)
                    }
                }
            }
        }

        // Count byte then one short per varbit id.
        def.transformVarbitIds?.apply {
            writeByte(160)
            writeByte(size)
            forEach { writeShort(it) }
        }

        if (def.contouredGround.toInt() == 3) {
            if (def.configId >= 32767) {
                writeByte(162)
                writeInt(def.configId)
            }
        }

        // The four ambient sound bytes share one record, written once any of them is non-zero.
        if (def.ambientSoundVolume.toInt() != 0 || def.ambientSoundPitch.toInt() != 0 ||
            def.ambientSoundRadius.toInt() != 0 || def.ambientSoundEffectType.toInt() != 0) {
            writeByte(163)
            writeByte(def.ambientSoundVolume.toInt())
            writeByte(def.ambientSoundPitch.toInt())
            writeByte(def.ambientSoundRadius.toInt())
            writeByte(def.ambientSoundEffectType.toInt())
        }

        if (def.unknownInt1 != 0) {
            writeByte(164)
            writeShort(def.unknownInt1)
        }

        if (def.unknownInt2 != 0) {
            writeByte(165)
            writeShort(def.unknownInt2)
        }

        if (def.unknownInt3 != 0) {
            writeByte(166)
            writeShort(def.unknownInt3)
        }

        if (def.unknownInt4 != 0) {
            writeByte(167)
            writeShort(def.unknownInt4)
        }

        if (def.aBoolean2961) {
            writeByte(168)
        }

        if (def.aBoolean2993) {
            writeByte(169)
        }

        // Written only when it differs from the default 0x3c0, using the writer's smart encoding.
        if (def.mapSceneBrightness != 0x3c0) {
            writeByte(170)
            writeSmart(def.mapSceneBrightness)
        }

        if (def.unknownInt5 != 0) {
            writeByte(171)
            writeSmart(def.unknownInt5)
        }

        // Both shorts are written once either leaves 256.
        if (def.modelBrightness != 256 || def.modelShadow != 256) {
            writeByte(173)
            writeShort(def.modelBrightness)
            writeShort(def.modelShadow)
        }

        if (def.isWalkable) {
            writeByte(177)
        }

        if (def.unknownInt6 != 0) {
            writeByte(178)
            writeByte(def.unknownInt6)
        }

        def.writeParameters(writer)
        // The 0 byte ends the record run after the parameters.
        writeByte(0)
    }
}
