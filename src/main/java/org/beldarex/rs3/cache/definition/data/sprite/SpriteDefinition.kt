/*
 * Holds an id and an optional array of IndexedSprite, and compares the array by its contents
 * rather than by reference.
 */
package org.beldarex.rs3.cache.definition.data.sprite

import org.beldarex.rs3.cache.Definition

data class SpriteDefinition(
    override var id: Int = -1,

    var sprites: Array<IndexedSprite>? = null,
) : Definition {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpriteDefinition

        if (id != other.id) return false
        // A null array equals only another null array; otherwise contentEquals checks the elements
        // in order.
        if (sprites != null) {
            if (other.sprites == null) return false
            if (!sprites.contentEquals(other.sprites)) return false
        } else if (other.sprites != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        // A null sprites array hashes as 0, which matches the null case in equals.
        result = 31 * result + (sprites?.contentHashCode() ?: 0)
        return result
    }
}
