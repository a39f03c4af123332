package org.beldarex.rs3.cache.definition.encoder

import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import org.beldarex.rs3.core.buffer.write.BufferWriter

class SpriteEncoder(val id: Int, val images: MutableList<BufferedImage> = mutableListOf()) {

    /**
     * Writes the frames in SpriteDecoder's format, row by row, with one palette shared by all
     * frames. Index 0 is transparent; black pixels use it too, since the decoder reads a stored
     * black as 1, and the frame's alpha plane makes them opaque. Throws where the frames hold more
     * than 255 colours.
     */
    fun encode(): ByteBuffer {
        // getRGB gives ARGB ints in row-major order, width values per row.
        val pixels = images.map { it.getRGB(0, 0, it.width, it.height, null, 0, it.width) }
        val palette = LinkedHashMap<Int, Int>()
        for (frame in pixels) {
            for (argb in frame) {
                // Indices start at 1 in first-seen order. Fully transparent and black pixels get
                // no entry.
                if (argb ushr 24 != 0 && argb and 0xFFFFFF != 0) palette.getOrPut(argb and 0xFFFFFF) { palette.size + 1 }
            }
        }
        // The count is written as a single byte below, so 255 is the most it can hold.
        require(palette.size <= 255) { "Sprite $id has ${palette.size} colours, at most 255 fit" }

        val writer = BufferWriter()
        for (frame in pixels) {
            val alpha = IntArray(frame.size) { frame[it] ushr 24 }
            // Example: a translucent red pixel 0x80FF0000 gets red's index with an alpha of 0x80.
            val raster = IntArray(frame.size) { if (alpha[it] == 0) 0 else palette[frame[it] and 0xFFFFFF] ?: 0 }
            // Without an alpha plane the decoder draws index 0 transparent and every other opaque.
            val hasAlpha = frame.indices.any { alpha[it] != if (raster[it] == 0) 0 else 0xFF }
            writer.writeByte(if (hasAlpha) 2 else 0)
            raster.forEach(writer::writeByte)
            if (hasAlpha) alpha.forEach(writer::writeByte)
        }
        palette.keys.forEach(writer::writeMedium)
        // An empty frame list writes 0 for both maximum sizes.
        writer.writeShort(images.maxOfOrNull { it.width } ?: 0)
        writer.writeShort(images.maxOfOrNull { it.height } ?: 0)
        writer.writeByte(palette.size)
        // Offsets x and y are 0: the frames are whole images.
        repeat(images.size * 2) { writer.writeShort(0) }
        images.forEach { writer.writeShort(it.width) }
        images.forEach { writer.writeShort(it.height) }
        writer.writeShort(images.size)
        return ByteBuffer.wrap(writer.toArray())
    }

    companion object {
        val sprites = mutableMapOf<Int, SpriteEncoder>()

        /**
         * A sprite of one frame under the id after the highest in sprites (not added to it), or
         * null where the image cannot be encoded.
         */
        fun addSprite(image: BufferedImage): SpriteEncoder? {
            // The first sprite gets id 0 when sprites is empty.
            val encoder = SpriteEncoder((sprites.keys.maxOrNull() ?: -1) + 1, mutableListOf(image))
            // Encoding is only a trial here; the bytes are thrown away.
            return encoder.takeIf { runCatching { it.encode() }.isSuccess }
        }
    }
}
