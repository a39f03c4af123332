package org.beldarex.rs3.cache.definition

/**
 * Named values kept beside a definition by the editors; they are not part of the cache format.
 */
interface Extra {
    /**
     * Both definitions compare extras in equals and hashCode, though no decoder or encoder reads
     * or writes them.
     */
    var extras: Map<String, Any>?
}
