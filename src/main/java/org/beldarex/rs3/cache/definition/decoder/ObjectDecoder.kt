/*
 * Decodes object definitions from index 16, where an id is archive * 256 + file. Alongside the
 * decoder, the file holds the helpers shared with NPCDecoder. decodeAll walks every archive and
 * file of an index, builds one definition for each file that has data, and feeds its bytes through
 * readLoop. readOptionalByte and readOptionalShort map the all-ones value to -1. The static
 * INSTANCE has to be assigned before any code reads it.
 */
package org.beldarex.rs3.cache.definition.decoder

import org.beldarex.rs3.cache.Cache
import org.beldarex.rs3.cache.Definition
import org.beldarex.rs3.cache.DefinitionDecoder
import org.beldarex.rs3.cache.definition.data.ObjectDefinition
import org.beldarex.rs3.core.buffer.read.BufferReader
import org.beldarex.rs3.core.buffer.read.Reader

/**
 * Reads object definitions from index 16, the inverse of ObjectEncoder.
 */
class ObjectDecoder(cache: Cache) : DefinitionDecoder<ObjectDefinition>(cache, 16) {

    override fun create() = ObjectDefinition()

    /**
     * The number of object ids: one past the last file of the last archive.
     */
    fun getObjectDefinitionsSize(cache: Cache): Int {
        // Uses the Cache passed as an argument, not necessarily the one this decoder was built
        // with; for example, last archive 10 with last file 99 gives 10 * 256 + 99 + 1 = 2660.
        val lastArchive = cache.lastArchiveId(index)
        return lastArchive * 256 + cache.lastFileId(index, lastArchive) + 1
    }

    /**
     * The 8 bits match the factor of 256 above, so an id is archive shl 8 or file.
     */
    fun getAll(): MutableList<ObjectDefinition> = decodeAll(8)

    override fun ObjectDefinition.read(opcode: Int, buffer: Reader) {
        when (opcode) {
            // The model id (short) and its type (byte) are interleaved, one pair per model; they
            // are split into two parallel arrays of the same length.
            1 -> {
                val count = buffer.readUnsignedByte()
                val ids = IntArray(count)
                val types = IntArray(count)
                for (index in 0 until count) {
                    ids[index] = buffer.readUnsignedShort()
                    types[index] = buffer.readUnsignedByte()
                }
                modelIds = ids
                modelTypes = types
            }
            2 -> name = buffer.readString()
            14 -> sizeX = buffer.readUnsignedByte()
            15 -> sizeY = buffer.readUnsignedByte()
            // Opcode 17 gives solid 0 and opcode 18 gives solid 1; both clear blocksSky.
            17, 18 -> {
                blocksSky = false
                solid = opcode - 17
            }
            19 -> interactive = buffer.readOptionalByte()
            21 -> contouredGround = 1
            22 -> delayShading = true
            23 -> cullingType = 1
            // Sets a single animation id; opcode 106 instead sets several ids with weights in
            // percents.
            24 -> animations = intArrayOf(buffer.readUnsignedShort())
            27 -> solid = 1
            28 -> offsetMultiplier = buffer.readUnsignedByte()
            29 -> brightness = buffer.readByte()
            in 30..35 -> options[opcode - 30] = buffer.readString()
            // The stored value is five times the signed byte.
            39 -> contrast = buffer.readByte() * 5
            40 -> readColours(buffer)
            41 -> readTextures(buffer)
            42 -> readRecolourPalette(buffer)
            62 -> mirrored = true
            64 -> castsShadow = false
            65 -> modelSizeX = buffer.readUnsignedShort()
            66 -> modelSizeZ = buffer.readUnsignedShort()
            67 -> modelSizeY = buffer.readUnsignedShort()
            69 -> blockFlag = buffer.readUnsignedByte()
            // shl 2 multiplies by 4, keeping the sign, so a short of -3 becomes -12; the same
            // holds for opcodes 71 and 72.
            70 -> offsetX = buffer.readShort() shl 2
            71 -> offsetZ = buffer.readShort() shl 2
            72 -> offsetY = buffer.readShort() shl 2
            73 -> blocksLand = true
            74 -> ignoreOnRoute = true
            75 -> supportItems = buffer.readOptionalByte()
            // Both opcodes share one reader, and the flag is true only for 92.
            77, 92 -> readTransforms(buffer, opcode == 92)
            78 -> {
                ambientSoundId = buffer.readOptionalShort()
                ambientSoundMinDelay = buffer.readUnsignedByte()
            }
            // ambientSoundMinDelay is also set by opcode 78, and whichever of the two opcodes
            // comes later in the stream decides the value.
            79 -> {
                ambientSoundMaxDelay = buffer.readUnsignedShort()
                animationId = buffer.readUnsignedShort()
                ambientSoundMinDelay = buffer.readUnsignedByte()
                alternateModelIds = IntArray(buffer.readUnsignedByte()) { buffer.readUnsignedShort() }
            }
            // configId is the byte times 256, so a byte of 3 gives 768.
            81 -> {
                contouredGround = 2
                configId = buffer.readUnsignedByte() * 256
            }
            82 -> hideMinimap = true
            88 -> isSolidFlag = false
            89 -> animateImmediately = false
            91 -> isMembers = true
            // Opcodes 93 and 162 both set mode 3; 93 reads an unsigned short while 162 reads a
            // full int.
            93 -> {
                contouredGround = 3
                configId = buffer.readUnsignedShort()
            }
            94 -> contouredGround = 4
            95 -> contouredGround = 5
            97 -> adjustMapSceneRotation = true
            98 -> hasAnimation = true
            99 -> {
                animationFrameCount = buffer.readOptionalByte()
                animationDuration = buffer.readOptionalShort()
            }
            100 -> {
                unknownAnimationField = buffer.readOptionalByte()
                unknownField1 = buffer.readOptionalShort()
            }
            101 -> mapSceneRotation = buffer.readUnsignedByte()
            102 -> mapSceneId = buffer.readOptionalShort()
            103 -> cullingType = 0
            104 -> brightnessOverride = buffer.readUnsignedByte()
            105 -> invertMapScene = true
            // The same parallel layout as opcode 1: an id short and a weight byte per entry, with
            // weights stored in percents.
            106 -> {
                val count = buffer.readUnsignedByte()
                val ids = IntArray(count)
                val weights = IntArray(count)
                for (index in 0 until count) {
                    ids[index] = buffer.readUnsignedShort()
                    weights[index] = buffer.readUnsignedByte()
                }
                animations = ids
                percents = weights
            }
            107 -> mapDefinitionId = buffer.readOptionalShort()
            in 150..154 -> options[opcode - 150] = buffer.readString()
            160 -> transformVarbitIds = IntArray(buffer.readUnsignedByte()) { buffer.readUnsignedShort() }
            162 -> {
                contouredGround = 3
                configId = buffer.readInt()
            }
            163 -> {
                // toByte keeps only the low 8 bits of each value read.
                ambientSoundVolume = buffer.readByte().toByte()
                ambientSoundPitch = buffer.readByte().toByte()
                ambientSoundRadius = buffer.readByte().toByte()
                ambientSoundEffectType = buffer.readByte().toByte()
            }
            164 -> unknownInt1 = buffer.readShort()
            165 -> unknownInt2 = buffer.readShort()
            166 -> unknownInt3 = buffer.readShort()
            167 -> unknownInt4 = buffer.readShort()
            168 -> aBoolean2961 = true
            169 -> aBoolean2993 = true
            170 -> mapSceneBrightness = buffer.readSmart()
            171 -> unknownInt5 = buffer.readSmart()
            173 -> {
                modelBrightness = buffer.readUnsignedShort()
                modelShadow = buffer.readUnsignedShort()
            }
            177 -> isWalkable = true
            178 -> unknownInt6 = buffer.readUnsignedByte()
            249 -> readParameters(buffer)
        }
    }

    companion object {
        /**
         * lateinit: reading INSTANCE before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: ObjectDecoder
    }
}

/**
 * Every definition the index holds, with the id archive shl bits or file.
 */
internal fun <T : Definition> DefinitionDecoder<T>.decodeAll(bits: Int): MutableList<T> {
    // A file that has no data (null) is skipped, so that id gets no entry, and the list holds
    // definitions in archive order and then file order.
    val all = mutableListOf<T>()
    for (archive in cache.getArchives(index)) {
        for (file in 0..cache.lastFileId(index, archive)) {
            val data = cache.getFile(index, archive, file) ?: continue
            all += create().also {
                // For example, with bits 8, archive 3 and file 5 give id 773; a file id must stay
                // below 1 shl bits, or the archive and file bits overlap.
                it.id = (archive shl bits) or file
                readLoop(it, BufferReader(data))
            }
        }
    }
    // The list is new on each call, so callers may change it without affecting the cache.
    return all
}

/**
 * An unsigned byte where 0xFF stands for -1.
 */
internal fun Reader.readOptionalByte(): Int = readUnsignedByte().let { if (it == 0xFF) -1 else it }

/**
 * An unsigned short where 0xFFFF stands for -1.
 */
internal fun Reader.readOptionalShort(): Int = readUnsignedShort().let { if (it == 0xFFFF) -1 else it }
