/*
 * Loads every sprite in cache index 8 into an in-memory map keyed by id, and can turn the first
 * frame of a sprite into a BufferedImage. init must run before sprites or getSpriteImage return
 * anything. Each call to init clears the map and rebuilds it through SpriteDecoder. Missing, empty
 * or undecodable files are left out, and decode failures are printed.
 */
package org.beldarex.rs3.cache.definition.decoder.sprite

import java.awt.image.BufferedImage

import org.beldarex.rs3.cache.Cache
import org.beldarex.rs3.cache.definition.data.sprite.SpriteDefinition
import org.beldarex.rs3.core.buffer.read.BufferReader

@Suppress("MemberVisibilityCanBePrivate")
object SpriteConfiguration {
    private lateinit var cache: Cache
    private lateinit var decoder: SpriteDecoder
    private val spriteMap = mutableMapOf<Int, SpriteDefinition>()

    val sprites: Map<Int, SpriteDefinition> get() = spriteMap

    fun init(inputCache: Cache) {
        cache = inputCache
        decoder = SpriteDecoder(cache)
        spriteMap.clear()

        val maxId = decoder.spriteCount()
        // The range includes maxId itself, so the last archive id is loaded too.
        for (id in 0..maxId) {
            val data = cache.getFile(8, id) ?: continue
            if (data.isEmpty()) continue
            val def = SpriteDefinition(id)
            try {
                decoder.decode(def, BufferReader(data))
                spriteMap[id] = def
            } catch (ex: Exception) {
                println("[Sprite Editor] Failed to decode sprite $id: ${ex.message}")
            }
        }
    }

    fun getSpriteImage(id: Int): BufferedImage? {
        val definition = spriteMap[id] ?: return null
        // Returns null both when the sprite has no frame array and when that array is empty.
        return definition.sprites?.getOrNull(0)?.toBufferedImage()
    }
}
