/*
 * Pairs a SpriteEncoder with an index; two frames are equal only when the encoders are equal and
 * the indexes match.
 */
package org.beldarex.rs3.cache.definition.data.sprite

import org.beldarex.rs3.cache.definition.encoder.SpriteEncoder

data class FrameDefinition(
    val spriteEncoder: SpriteEncoder,
    val index : Int,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FrameDefinition

        if (spriteEncoder != other.spriteEncoder) return false
        if (index != other.index) return false

        return true
    }

    override fun hashCode(): Int {
        var result = spriteEncoder.hashCode()
        // The hash is 31 times the encoder hash plus the index, so equal frames always hash alike.
        result = 31 * result + index
        return result
    }
}
