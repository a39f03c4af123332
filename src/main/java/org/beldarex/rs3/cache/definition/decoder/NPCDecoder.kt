/*
 * Maps each opcode of an NPC definition stream to the matching NPCDefinition fields, and splits an
 * NPC id into an archive and a file of index 18. getArchive and getFile use the same 7-bit split
 * that getAll passes to decodeAll, so ids rebuilt during a full load match the ids used for single
 * lookups. The read extension handles one opcode at a time, and the shared readLoop calls it for
 * each opcode in the stream. Because fields are set as opcodes arrive, a later opcode can
 * overwrite a value set by an earlier one, as 30..34 and 150..154 do for the same option slots.
 */
package org.beldarex.rs3.cache.definition.decoder

import org.beldarex.rs3.cache.Cache
import org.beldarex.rs3.cache.DefinitionDecoder
import org.beldarex.rs3.cache.definition.data.NPCDefinition
import org.beldarex.rs3.core.buffer.read.Reader

/**
 * Reads NPC definitions from index 18, 128 to an archive, the inverse of NPCEncoder.
 */
class NPCDecoder(cache: Cache) : DefinitionDecoder<NPCDefinition>(cache, 18) {

    override fun create() = NPCDefinition()

    /**
     * For example, id 300 gives archive 2 (300 ushr 7), and getFile gives file 44 (300 and 127).
     */
    override fun getArchive(id: Int): Int = id ushr 7

    override fun getFile(id: Int): Int = id and 0x7F

    /**
     * The 7 must match getArchive and getFile, because decodeAll rebuilds each id as (archive shl
     * 7) or file.
     */
    fun getAll(): MutableList<NPCDefinition> = decodeAll(7)

    /**
     * An opcode not listed here matches no branch, so nothing is read and nothing is set for it.
     */
    override fun NPCDefinition.read(opcode: Int, buffer: Reader) {
        when (opcode) {
            // A count byte comes first, then that many unsigned shorts; a count of 0 gives an
            // empty array, not null.
            1 -> modelIds = IntArray(buffer.readUnsignedByte()) { buffer.readUnsignedShort() }
            2 -> name = buffer.readString()
            12 -> size = buffer.readUnsignedByte()
            in 30..34 -> options[opcode - 30] = buffer.readString()
            40 -> readColours(buffer)
            41 -> readTextures(buffer)
            // Unlike the shared palette, NPCEncoder writes each palette entry as a short.
            42 -> recolourPalette = ByteArray(buffer.readUnsignedByte()) { buffer.readShort().toByte() }
            60 -> dialogueModels = IntArray(buffer.readUnsignedByte()) { buffer.readUnsignedShort() }
            // Flag opcodes such as 93, 99, 107, 109, 111 and 141 to 143 carry no payload: the
            // opcode's presence alone sets the value.
            93 -> drawMinimapDot = false
            // readOptionalShort maps 0xFFFF to -1, so a stored 65535 is read back as -1.
            95 -> combat = buffer.readOptionalShort()
            97 -> scaleXY = buffer.readUnsignedShort()
            98 -> scaleZ = buffer.readUnsignedShort()
            99 -> priorityRender = true
            100 -> lightModifier = buffer.readByte()
            // The stored value is five times the signed byte, so a byte of -3 gives -15.
            101 -> shadowModifier = buffer.readByte() * 5
            102 -> headIcon = buffer.readOptionalShort()
            103 -> rotation = buffer.readUnsignedShort()
            // Both opcodes share one reader, and the flag is true only for 118.
            106, 118 -> readTransforms(buffer, opcode == 118)
            107 -> clickable = false
            109 -> slowWalk = false
            111 -> animateIdle = false
            113 -> {
                primaryShadowColour = buffer.readUnsignedShort()
                secondaryShadowColour = buffer.readUnsignedShort()
            }
            114 -> {
                primaryShadowModifier = buffer.readByte()
                secondaryShadowModifier = buffer.readByte()
            }
            119 -> walkMask = buffer.readUnsignedByte()
            121 -> {
                // Each entry is a model index byte followed by three signed bytes.
                val read = List(buffer.readUnsignedByte()) {
                    buffer.readUnsignedByte() to IntArray(3) { buffer.readByte() }
                }
                // One slot per model, or up to the highest index written when that is larger.
                val size = maxOf(modelIds?.size ?: 0, (read.maxOfOrNull { it.first } ?: -1) + 1)
                // For example, with 2 model ids and entries at indices 0 and 4, the size is 5 and
                // slots 1 to 3 stay null; if an index repeats, the later entry overwrites the
                // earlier one.
                translations = arrayOfNulls<IntArray>(size).also { array -> read.forEach { array[it.first] = it.second } }
            }
            122 -> hitbarSprite = buffer.readOptionalShort()
            123 -> height = buffer.readOptionalShort()
            125 -> respawnDirection = buffer.readUnsignedByte()
            127 -> renderEmote = buffer.readOptionalShort()
            134 -> {
                idleSound = buffer.readOptionalShort()
                crawlSound = buffer.readOptionalShort()
                walkSound = buffer.readOptionalShort()
                runSound = buffer.readOptionalShort()
                soundDistance = buffer.readUnsignedByte()
            }
            135 -> {
                primaryCursorOp = buffer.readOptionalByte()
                primaryCursor = buffer.readOptionalShort()
            }
            136 -> {
                secondaryCursorOp = buffer.readOptionalByte()
                secondaryCursor = buffer.readOptionalShort()
            }
            137 -> attackCursor = buffer.readOptionalShort()
            138 -> armyIcon = buffer.readOptionalShort()
            139 -> spriteId = buffer.readOptionalShort()
            140 -> ambientSoundVolume = buffer.readUnsignedByte()
            141 -> visiblePriority = true
            142 -> mapFunction = buffer.readOptionalShort()
            143 -> invisiblePriority = true
            in 150..154 -> options[opcode - 150] = buffer.readString()
            155 -> {
                hue = buffer.readByte()
                saturation = buffer.readByte()
                lightness = buffer.readByte()
                opacity = buffer.readByte()
            }
            // Opcodes 158 and 159 read no bytes and fix the index at 1 or 0; whichever comes last
            // wins.
            158 -> mainOptionIndex = 1
            159 -> mainOptionIndex = 0
            160 -> campaigns = IntArray(buffer.readUnsignedByte()) { buffer.readUnsignedShort() }
            162 -> vorbis = true
            // readOptionalByte turns 0xFF into -1.
            163 -> anInt2803 = buffer.readOptionalByte()
            164 -> {
                anInt2844 = buffer.readUnsignedShort()
                anInt2852 = buffer.readUnsignedShort()
            }
            165 -> anInt2831 = buffer.readUnsignedByte()
            166 -> anInt2862 = buffer.readUnsignedByte()
            // readParameters is also defined outside this when and handles the key/value block for
            // opcode 249.
            249 -> readParameters(buffer)
        }
    }
}
