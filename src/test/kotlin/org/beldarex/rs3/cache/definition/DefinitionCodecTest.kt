/*
 * Checks the object, item and NPC encoders against their decoders. Each definition is written with
 * BufferWriter against a default definition, or against a members one in one test. It is then read
 * back through the decoder's readLoop and compared with assertEquals. A sample cache rebuilt in a
 * temporary folder before each test feeds the decoders that list or look up ids. Other tests pin
 * the exact bytes for unchanged definitions and for values at the edges of bytes and shorts.
 */
package org.beldarex.rs3.cache.definition

import java.io.File
import org.beldarex.rs3.cache.CacheDelegate
import org.beldarex.rs3.cache.Definition
import org.beldarex.rs3.cache.DefinitionDecoder
import org.beldarex.rs3.cache.definition.data.ItemDefinition
import org.beldarex.rs3.cache.definition.data.NPCDefinition
import org.beldarex.rs3.cache.definition.data.ObjectDefinition
import org.beldarex.rs3.cache.definition.decoder.ItemDecoder
import org.beldarex.rs3.cache.definition.decoder.NPCDecoder
import org.beldarex.rs3.cache.definition.decoder.ObjectDecoder
import org.beldarex.rs3.cache.definition.encoder.ItemEncoder
import org.beldarex.rs3.cache.definition.encoder.NPCEncoder
import org.beldarex.rs3.cache.definition.encoder.ObjectEncoder
import org.beldarex.rs3.core.buffer.read.BufferReader
import org.beldarex.rs3.core.buffer.write.BufferWriter
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefinitionCodecTest {
    @TempDir
    lateinit var folder: File
    private lateinit var cache: CacheDelegate

    /**
     * Each test gets a fresh sample cache and delegate, and close releases them after the test.
     */
    @BeforeEach
    fun open() {
        SampleCache.build(folder)
        cache = CacheDelegate(folder.path)
    }

    @AfterEach
    fun close() = cache.close()

    /**
     * Creates a fresh definition, sets its id and runs readLoop over the bytes. The id defaults to
     * 1 to match the definitions built in the tests.
     */
    private fun <T : Definition> DefinitionDecoder<T>.decode(bytes: ByteArray, id: Int = 1): T =
        create().also { it.id = id; readLoop(it, BufferReader(bytes)) }

    /**
     * Starts at 64 bytes; the writer grows past that for the long definitions below.
     */
    private fun encode(write: (BufferWriter) -> Unit): ByteArray = BufferWriter(64).also(write).toArray()

    /**
     * Narrows each Int to a Short, so -1 stays -1 while values above 32767 wrap.
     */
    private fun shorts(vararg values: Int) = ShortArray(values.size) { values[it].toShort() }

    @Test
    fun `decoders list the sample cache`() {
        val objects = ObjectDecoder(cache)
        assertEquals(listOf(0, 1, 2, 3, 4), objects.getAll().map { it.id })
        assertEquals("Sample door", objects.getAll()[0].name)
        // Five objects are counted, matching ids 0 to 4 listed above.
        assertEquals(5, objects.getObjectDefinitionsSize(cache))
        assertEquals(listOf(10, 20, 30, 40, 50), ItemDecoder(cache).getAll().map { it.cost })
        assertEquals("Sample cow", NPCDecoder(cache).getAll()[2].name)
        // An id the cache does not hold comes back with every default.
        assertEquals(ObjectDefinition(id = 99), objects.get(99))
    }

    @Test
    fun `NPCs lie 128 to an archive`() {
        val npc = NPCDefinition(id = 200, name = "Far npc")
        // Id 200 lies in archive 1 at file 72, since 200 = 1 * 128 + 72.
        cache.write(18, 1, 72, encode { NPCEncoder.write(it, npc, NPCDefinition()) })
        // The write is committed with update before either decoder reads it.
        cache.update()
        assertEquals(npc, NPCDecoder(cache).get(200))
        // getAll reaches into the second archive and ends with id 200.
        assertEquals(200, NPCDecoder(cache).getAll().last().id)
    }

    @Test
    fun `an object round trips`() {
        // Sets nearly every field away from its default. Values include a model id above 32767, a
        // configId above 65535, negative offsets, null gaps in options and a negative original
        // colour.
        val def = ObjectDefinition(id = 7, modelIds = intArrayOf(5, 40000), modelTypes = intArrayOf(10, 22),
            name = "Gate", sizeX = 2, sizeY = 3, blocksSky = false, solid = 1, interactive = 1,
            contouredGround = 3, configId = 70000, delayShading = true, offsetMultiplier = 32, brightness = -20,
            options = arrayOf("Open", null, null, null, null, "Inspect"), contrast = -15,
            originalColours = shorts(1, -1), modifiedColours = shorts(2, 3), recolourPalette = byteArrayOf(1, -2),
            mirrored = true, castsShadow = false, modelSizeX = 64, modelSizeZ = 200, modelSizeY = 300,
            blockFlag = 1, offsetX = -8, offsetZ = 12, offsetY = -400, blocksLand = true, ignoreOnRoute = true,
            supportItems = 1, ambientSoundId = 300, ambientSoundMinDelay = 4, ambientSoundMaxDelay = 9,
            animationId = 55, alternateModelIds = intArrayOf(100, 101), hideMinimap = true, isSolidFlag = false,
            animateImmediately = false, isMembers = true, adjustMapSceneRotation = true, hasAnimation = true,
            animationFrameCount = 3, unknownAnimationField = 2, unknownField1 = 400, mapSceneRotation = 2,
            mapSceneId = 17, cullingType = 1, brightnessOverride = 100, invertMapScene = true,
            animations = intArrayOf(7, 8), percents = intArrayOf(25, 75), mapDefinitionId = 8,
            transformVarbitIds = intArrayOf(1, 2), ambientSoundPitch = 3, unknownInt1 = -5, unknownInt2 = 6,
            unknownInt3 = 7, unknownInt4 = 8, aBoolean2961 = true, aBoolean2993 = true, mapSceneBrightness = 500,
            unknownInt5 = 9, modelBrightness = 30, modelShadow = 40, isWalkable = true, unknownInt6 = 5,
            params = hashMapOf(1L to 2), varbit = 5, varp = -1, transforms = intArrayOf(10, 11, 12))
        // Encoded against a default definition, so every field that differs from it is written.
        val bytes = encode { ObjectEncoder.write(it, def, ObjectDefinition()) }
        assertEquals(def, ObjectDecoder(cache).decode(bytes, 7))
    }

    @Test
    fun `an object's other ground kinds round trip`() {
        val decoder = ObjectDecoder(cache)
        // Each ground setting must come back equal on its own, without the other fields of the
        // long test beside it.
        for (def in listOf(ObjectDefinition(id = 1, contouredGround = 2, configId = 512),
                ObjectDefinition(id = 1, contouredGround = 3, configId = 300),
                ObjectDefinition(id = 1, contouredGround = 1, blocksSky = false, solid = 0, cullingType = 0))) {
            assertEquals(def, decoder.decode(encode { ObjectEncoder.write(it, def, ObjectDefinition()) }))
        }
    }

    @Test
    fun `an object's members options are written where it has none of its own`() {
        val members = ObjectDefinition(options = arrayOf("Open", "Pick", null, null, null, "Examine"))
        val def = ObjectDefinition(id = 1, options = arrayOf("Push", null, null, null, null, "Examine"))
        // The third argument is the definition compared against. The members option fills slot 1,
        // which def leaves null, while Push and Examine stay as def has them.
        val read = ObjectDecoder(cache).decode(encode { ObjectEncoder.write(it, def, members) })
        assertEquals(listOf("Push", "Pick", null, null, null, "Examine"), read.options.toList())
    }

    @Test
    fun `an item round trips`() {
        // The stack arrays hold one nonzero pair at slot 3 of ten, and params mix a string value
        // with an int value.
        val def = ItemDefinition(id = 3, modelId = 12, name = "Blade", spriteScale = 1500, spritePitch = 100,
            spriteCameraRoll = 200, spriteTranslateX = -3, spriteTranslateY = 4, stackable = 1, cost = 100000,
            members = true, multiStackSize = 2, primaryMaleModel = 20, secondaryMaleModel = 21,
            primaryFemaleModel = 22, secondaryFemaleModel = 23, floorOptions = arrayOf("Push", null, "Take", null, "Kick"),
            options = arrayOf("Wield", null, null, null, "Destroy"), originalColours = shorts(5),
            modifiedColours = shorts(6), originalTextureColours = shorts(7), modifiedTextureColours = shorts(8),
            recolourPalette = byteArrayOf(3), exchangeable = true, tertiaryMaleModel = 24, tertiaryFemaleModel = 25,
            primaryMaleDialogueHead = 26, primaryFemaleDialogueHead = 27, secondaryMaleDialogueHead = 28,
            secondaryFemaleDialogueHead = 29, spriteCameraYaw = 30, dummyItem = 1, noteId = 31, notedTemplateId = 32,
            stackIds = IntArray(10) { if (it == 3) 33 else 0 }, stackAmounts = IntArray(10) { if (it == 3) 5 else 0 },
            floorScaleX = 100, floorScaleZ = 110, floorScaleY = 120, ambience = -10, diffusion = 25, team = 4,
            lendId = 34, lendTemplateId = 35, maleWieldX = -4, maleWieldZ = 8, maleWieldY = 12, femaleWieldX = 16,
            femaleWieldZ = -20, femaleWieldY = 24, primaryCursorOpcode = 1, primaryCursor = 2,
            secondaryCursorOpcode = 3, secondaryCursor = 4, primaryInterfaceCursorOpcode = 5,
            primaryInterfaceCursor = 6, secondaryInterfaceCursorOpcode = 7, secondaryInterfaceCursor = 8,
            campaigns = intArrayOf(9, 10), pickSizeShift = 2, singleNoteId = 36, singleNoteTemplateId = 37,
            params = hashMapOf(4L to "text", 5L to -6))
        // Decoded with id 3 so the id matches def's.
        assertEquals(def, ItemDecoder(cache).decode(encode { ItemEncoder.write(it, def, ItemDefinition()) }, 3))
    }

    @Test
    fun `an NPC round trips`() {
        // translations hold a null entry beside a three-value one, and primaryShadowColour 40000
        // needs more than a signed short.
        val def = NPCDefinition(id = 9, modelIds = intArrayOf(1, 2), name = "Guard", size = 2,
            options = arrayOf("Talk", null, "Attack", null, null), originalColours = shorts(1), modifiedColours = shorts(2),
            recolourPalette = byteArrayOf(-3, 4), dialogueModels = intArrayOf(3), drawMinimapDot = false, combat = 50,
            scaleXY = 100, scaleZ = 90, priorityRender = true, lightModifier = -10, shadowModifier = 20, headIcon = 4,
            rotation = 64, varbit = 6, varp = 7, transforms = intArrayOf(11, 12), clickable = false, slowWalk = false,
            animateIdle = false, primaryShadowColour = 40000, secondaryShadowColour = 5, primaryShadowModifier = -50,
            secondaryShadowModifier = 10, walkMask = 3, translations = arrayOf(null, intArrayOf(1, -2, 3)),
            hitbarSprite = 5, height = 6, respawnDirection = 2, renderEmote = 7, idleSound = 8, crawlSound = 9,
            walkSound = 10, runSound = 11, soundDistance = 12, primaryCursorOp = 1, primaryCursor = 13,
            secondaryCursorOp = 2, secondaryCursor = 14, attackCursor = 15, armyIcon = 16, spriteId = 17,
            ambientSoundVolume = 100, visiblePriority = true, mapFunction = 18, invisiblePriority = true, hue = -1,
            saturation = 2, lightness = 3, opacity = 4, mainOptionIndex = 1, campaigns = intArrayOf(19), vorbis = true,
            anInt2803 = 5, anInt2844 = 200, anInt2852 = 300, anInt2831 = 6, params = hashMapOf(8L to 9))
        // Decoded with id 9 so the id matches def's.
        assertEquals(def, NPCDecoder(cache).decode(encode { NPCEncoder.write(it, def, NPCDefinition()) }, 9))
    }

    @Test
    fun `unset fields are not written and read back as defaults`() {
        val bytes = listOf(
            encode { ObjectEncoder.write(it, ObjectDefinition(id = 1), ObjectDefinition()) },
            encode { ItemEncoder.write(it, ItemDefinition(id = 1), ItemDefinition()) },
            encode { NPCEncoder.write(it, NPCDefinition(id = 1), NPCDefinition()) })
        // With nothing changed from the default except the id, each encoder writes exactly one 0
        // byte.
        bytes.forEach { assertArrayEquals(byteArrayOf(0), it) }
        assertEquals(ObjectDefinition(id = 1), ObjectDecoder(cache).decode(bytes[0]))
        assertEquals(ItemDefinition(id = 1), ItemDecoder(cache).decode(bytes[1]))
        assertEquals(NPCDefinition(id = 1), NPCDecoder(cache).decode(bytes[2]))
        // With the id equal to the base's as well, the encoder writes no bytes at all.
        assertEquals(0, encode { ObjectEncoder.write(it, ObjectDefinition(), ObjectDefinition()) }.size)
    }

    @Test
    fun `byte and short edges keep their value`() {
        // A byte above 127 and -1 ids written as 0xFF and 0xFFFF.
        val obj = ObjectDefinition(id = 1, ambientSoundVolume = 200.toByte(), animationDuration = 1000,
            unknownAnimationField = 4)
        val objBytes = encode { ObjectEncoder.write(it, obj, ObjectDefinition()) }
        // The bytes are pinned exactly, as signed Kotlin bytes, and must also decode back to obj.
        assertArrayEquals(byteArrayOf(99, -1, 3, -24, 100, 4, -1, -1, -93, -56, 0, 0, 0, 0), objBytes)
        assertEquals(obj, ObjectDecoder(cache).decode(objBytes))
        // Translations below -32767 wrap: -32768 is stored as 0x8000 and reads back signed.
        val item = ItemDefinition(id = 1, spriteTranslateX = -32768, primaryCursor = 70, noteId = 65534)
        // noteId 65534 sits at the top of an unsigned short, and spriteTranslateX -32768 at the
        // bottom of a signed one.
        assertEquals(item, ItemDecoder(cache).decode(encode { ItemEncoder.write(it, item, ItemDefinition()) }))
    }

    @Test
    fun `the shared helpers round trip`() {
        // A last transform of -1 goes under the plain opcode; texture pairs stop at the shorter array.
        val def = NPCDefinition(id = 1, varbit = 3, varp = -1, transforms = intArrayOf(4, 5, -1),
            originalTextureColours = shorts(1, 2, 3), modifiedTextureColours = shorts(4, 5),
            params = hashMapOf(0xFFFFFFL to "x", 2L to Int.MIN_VALUE))
        // Reads back what the NPC encoder wrote for the shared fields: transforms, texture colours
        // and params.
        val read = NPCDecoder(cache).decode(encode { NPCEncoder.write(it, def, NPCDefinition()) })
        // Only two texture pairs survive, as many as the shorter modified array holds.
        assertArrayEquals(shorts(1, 2), read.originalTextureColours)
        // Apart from the trimmed array, the whole definition comes back equal, including the
        // 24-bit param key and Int.MIN_VALUE.
        assertEquals(def.copy(originalTextureColours = shorts(1, 2)), read)
    }
}
