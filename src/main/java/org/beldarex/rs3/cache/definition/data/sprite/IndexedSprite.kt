package org.beldarex.rs3.cache.definition.data.sprite

import java.awt.image.BufferedImage

data class IndexedSprite(
    /**
     * The base x draw offset of this sprite.
     */
    var offsetX: Int = 0,

    /**
     * The base y draw offset of this sprite.
     */
    var offsetY: Int = 0,

    /**
     * The base width of this sprite.
     */
    var width: Int = 1,

    /**
     * The base height of this sprite.
     */
    var height: Int = 1,

    /**
     * The base delta width of this sprite.
     */
    var deltaWidth: Int = 0,

    /**
     * The base delta height of this sprite.
     */
    var deltaHeight: Int = 0,

    /**
     * The array which represents the alpha of this sprite.
     */
    var alpha: ByteArray? = null,

    /**
     * The array which represents the "raster" of this sprite,
     * consisting of the palette colour index for every individual pixel on this sprite.
     */
    var raster: ByteArray = byteArrayOf(),

    /**
     * The palette this sprite uses.
     */
    var palette: IntArray = IntArray(256),
) {
    /**
     * Example: offsetX 2, width 10, deltaWidth 3 gives 15.
     */
    fun scaleWidth(): Int = offsetX + width + deltaWidth

    fun toBufferedImage(): BufferedImage? {
        // BufferedImage rejects a zero or negative size, so such a sprite yields null.
        if (width <= 0 || height <= 0) return null
        val bi = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        repeat(height) { y ->
            repeat(width) { x ->
                val i = y * width + x
                // A raster shorter than width * height reads as palette index 0, and the byte is
                // masked so indices run 0 to 255.
                val colorIndex = raster.getOrNull(i)?.toInt()?.and(0xFF) ?: 0
                val colour = palette.getOrElse(colorIndex) { 0 }
                // With no alpha array, a pixel whose palette colour is 0 is drawn fully
                // transparent and any other colour fully opaque.
                val alphaVal = alpha?.get(i)?.toInt()?.and(0xFF) ?: if (colour != 0) 0xFF else 0x00
                bi.setRGB(x, y, alphaVal shl 24 or (colour and 0x00FFFFFF))
            }
        }
        return bi
    }

    fun replaceWithImage(image: BufferedImage) {
        width = image.width
        height = image.height
        // Both arrays are replaced at the new size, so the old raster, alpha and palette are
        // discarded.
        raster = ByteArray(width * height)
        alpha = ByteArray(width * height)

        val paletteMap = mutableMapOf<Int, Int>()
        val newPalette = mutableListOf(0)  // index 0 = transparent

        repeat(height) { y ->
            repeat(width) { x ->
                val argb = image.getRGB(x, y)
                val a = (argb shr 24) and 0xFF
                val rgb = argb and 0x00FFFFFF
                // Fully transparent pixels always map to index 0, which is kept reserved and never
                // holds an added colour.
                val idx = if (a == 0) 0 else addColor(paletteMap, newPalette, rgb)
                raster[y * width + x] = idx.toByte()
                alpha!![y * width + x] = a.toByte()
            }
        }

        palette = newPalette.toIntArray()
        offsetX = 0
        offsetY = 0
    }

    private fun addColor(paletteMap: MutableMap<Int, Int>, newPalette: MutableList<Int>, color: Int): Int {
        paletteMap[color]?.let { return it }
        val idx = newPalette.size
        // The palette holds at most 256 entries; any colour found after it is full falls back to
        // index 0.
        if (idx >= 256) return 0
        newPalette.add(color)
        paletteMap[color] = idx
        return idx
    }
}
