/*
 * Decodes one sprite file from cache index 8 into a SpriteDefinition that holds one IndexedSprite
 * per frame. The file is read from its end first: a frame count in the last two bytes, then a
 * header table of sizes and offsets, then a palette. The reader then rewinds to the start for each
 * frame's pixel indices and optional alpha plane. decode is the entry point, and the opcode passed
 * to read is not used.
 */
package org.beldarex.rs3.cache.definition.decoder.sprite

import org.beldarex.rs3.cache.Cache
import org.beldarex.rs3.cache.DefinitionDecoder
import org.beldarex.rs3.cache.definition.data.sprite.IndexedSprite
import org.beldarex.rs3.cache.definition.data.sprite.SpriteDefinition
import org.beldarex.rs3.core.buffer.read.Reader

class SpriteDecoder(cache: Cache) : DefinitionDecoder<SpriteDefinition>(cache, 8) {

    fun spriteCount(): Int = cache.lastArchiveId(index)

    override fun create() = SpriteDefinition(-1)

    override fun getFile(id: Int): Int = 0

    fun decode(definition: SpriteDefinition, buffer: Reader) {
        definition.read(-1, buffer)
    }

    override fun SpriteDefinition.read(opcode: Int, buffer: Reader) {
        val data = buffer.array()
        val size = data.size

        buffer.position(size - 2)
        val spriteCount = buffer.readShort()

        // The header is 7 bytes plus 8 per frame from the end: max width and height (two shorts),
        // a palette-size byte, four shorts per frame, and the trailing count. For 3 frames in a
        // 100-byte file, it starts at 100-7-24 = 69.
        buffer.position(size - 7 - spriteCount * 8)
        val maxWidth = buffer.readShort()
        val maxHeight = buffer.readShort()
        val paletteSize = buffer.readUnsignedByte() + 1

        val sprites = Array(spriteCount) { IndexedSprite() }
        this.sprites = sprites

        for (i in sprites.indices) sprites[i].offsetX = buffer.readShort()
        for (i in sprites.indices) sprites[i].offsetY = buffer.readShort()
        for (i in sprites.indices) sprites[i].width = buffer.readShort()
        for (i in sprites.indices) sprites[i].height = buffer.readShort()
        for (i in sprites.indices) {
            val spr = sprites[i]
            // This is the space left past the frame inside the max bounds. With maxWidth 32, width
            // 20 and offsetX 4, deltaWidth is 8.
            spr.deltaWidth = maxWidth - spr.width - spr.offsetX
            spr.deltaHeight = maxHeight - spr.height - spr.offsetY
        }

        // Palette entries are 3 bytes each and sit just before the header; index 0 is not stored.
        // With paletteSize 4, the palette starts 9 bytes before the header.
        buffer.position(size - 7 - spriteCount * 8 - (paletteSize - 1) * 3)

        val palette = IntArray(paletteSize)
        palette[0] = 0
        for (i in 1 until paletteSize) {
            val color = buffer.readUnsignedMedium()
            // A stored colour of 0 becomes 1, so only palette index 0 holds the value 0.
            palette[i] = if (color == 0) 1 else color
        }
        sprites.forEach { it.palette = palette }

        buffer.position(0)

        for (sprite in sprites) {
            val w = sprite.width
            val h = sprite.height
            val area = w * h
            sprite.raster = ByteArray(area)

            // In the flag byte, bit 0 set means the pixels are stored column by column, and bit 1
            // set means an alpha plane follows the indices.
            val setting = buffer.readUnsignedByte()
            val hasAlpha = (setting and 0x2) != 0
            val rowMajor = (setting and 0x1) == 0

            val alphaArr: ByteArray? = if (hasAlpha) ByteArray(area) else null

            if (rowMajor) {
                for (i in 0 until area) {
                    sprite.raster[i] = buffer.readByte().toByte()
                }
                if (hasAlpha) {
                    for (i in 0 until area) {
                        alphaArr!![i] = buffer.readByte().toByte()
                    }
                }
            } else {
                // Column-major data is still written into the row-major raster index x + y * w.
                for (x in 0 until w) {
                    for (y in 0 until h) {
                        sprite.raster[x + y * w] = buffer.readByte().toByte()
                    }
                }
                if (hasAlpha) {
                    for (x in 0 until w) {
                        for (y in 0 until h) {
                            alphaArr!![x + y * w] = buffer.readByte().toByte()
                        }
                    }
                }
            }
            sprite.alpha = alphaArr
        }
    }
}
