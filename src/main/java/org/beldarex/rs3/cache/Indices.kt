package org.beldarex.rs3.cache

/**
 * Names of the indices the editor reads; other indices have none.
 */
object Indices {
    /**
     * Only these ids have a name. Items is 19, the index ItemDecoder reads.
     */
    fun getName(id: Int): String? = when (id) {
        2 -> "Configs"
        5 -> "Maps"
        7 -> "Models"
        8 -> "Sprites"
        16 -> "Objects"
        18 -> "NPCs"
        19 -> "Items"
        else -> null
    }
}
