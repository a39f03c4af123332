/*
 * Anything decoded by id; DefinitionDecoder.get sets id before reading.
 */
package org.beldarex.rs3.cache

interface Definition {
    var id: Int
}
