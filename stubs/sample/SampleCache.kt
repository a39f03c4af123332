/*
 * Sample cache builder. No real game cache can be had here, so this makes a small one with the
 * project's own encoders, for trying the editor by hand and for the tests: indices 0 to 19,
 * a few objects, items and NPCs, two sprites, two models and one region under XTEA keys.
 */
package org.beldarex.rs3.sample

import com.displee.cache.CacheLibrary
import com.displee.compress.CompressionType
import java.awt.image.BufferedImage
import java.io.File
import org.beldarex.rs3.cache.definition.data.ItemDefinition
import org.beldarex.rs3.cache.definition.data.NPCDefinition
import org.beldarex.rs3.cache.definition.data.ObjectDefinition
import org.beldarex.rs3.cache.definition.encoder.ItemEncoder
import org.beldarex.rs3.cache.definition.encoder.NPCEncoder
import org.beldarex.rs3.cache.definition.encoder.ObjectEncoder
import org.beldarex.rs3.cache.definition.encoder.SpriteEncoder
import org.beldarex.rs3.core.buffer.write.BufferWriter

object SampleCache {
    val KEYS = intArrayOf(0x1234, 0x5678, 0x9ABC, 0xDEF0)
    const val REGION = "l50_50"

    private val OBJECT_NAMES = listOf("Sample door", "Sample table", "Sample tree", "Sample rock", "Sample chest")
    private val ITEM_NAMES = listOf("Sample coins", "Sample sword", "Sample shield", "Sample bread", "Sample rune")
    private val NPC_NAMES = listOf("Sample man", "Sample guard", "Sample cow", "Sample goblin", "Sample banker")

    fun build(folder: File): File {
        folder.mkdirs()
        File(folder, "main_file_cache.dat2").createNewFile()
        File(folder, "main_file_cache.idx255").createNewFile()
        val library = CacheLibrary(folder.path)
        for (id in 0..19) {
            // Only the maps index is named, so its archives keep their names after a reload.
            val index = library.createIndex(CompressionType.GZIP, 6, 0, id == 5)
            index.compressor = library.compressors.gzip
            // Flagged, so an index left empty still gets its table written.
            index.flag()
        }

        OBJECT_NAMES.forEachIndexed { id, name ->
            val def = ObjectDefinition(id = id, name = name, modelIds = intArrayOf(id), modelTypes = intArrayOf(10))
            val writer = BufferWriter(64)
            ObjectEncoder.write(writer, def, ObjectDefinition())
            library.put(16, id ushr 8, id and 0xFF, writer.toArray())
        }
        ITEM_NAMES.forEachIndexed { id, name ->
            val def = ItemDefinition(id = id, name = name, modelId = id, cost = (id + 1) * 10)
            val writer = BufferWriter(64)
            ItemEncoder.write(writer, def, ItemDefinition())
            library.put(19, id ushr 8, id and 0xFF, writer.toArray())
        }
        NPC_NAMES.forEachIndexed { id, name ->
            val def = NPCDefinition(id = id, name = name, modelIds = intArrayOf(id), combat = id * 3)
            val writer = BufferWriter(64)
            NPCEncoder.write(writer, def, NPCDefinition())
            library.put(18, id ushr 7, id and 0x7F, writer.toArray())
        }

        val sprites = listOf(listOf(square(8, 0xFF0000)), listOf(square(6, 0x00FF00), square(4, 0x0000FF)))
        sprites.forEachIndexed { id, frames ->
            library.put(8, id, 0, SpriteEncoder(id, frames.toMutableList()).encode().array())
        }

        // Models are stored whole: the editor packs and exports them as they are.
        for (id in 0..1) {
            library.put(7, id, 0, ByteArray(32) { (it * (id + 3)).toByte() })
        }

        library.put(5, REGION, ByteArray(64) { it.toByte() }, KEYS)
        library.update()
        library.close()
        return folder
    }

    private fun square(size: Int, rgb: Int): BufferedImage {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // A transparent corner, so the sprite keeps palette index 0 in use.
                image.setRGB(x, y, if (x == 0 && y == 0) 0 else (0xFF shl 24) or rgb)
            }
        }
        return image
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val folder = File(args.getOrElse(0) { "sample-cache" })
        build(folder)
        println("Sample cache written to ${folder.absolutePath}")
    }
}
