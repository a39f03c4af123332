/*
 * Matches an item when its lowercased name or its id digits contain the query. The query is not
 * lowercased, so an uppercase letter in it never matches a name.
 */
package org.beldarex.rs3.cache.definition.editor

import org.beldarex.rs3.cache.definition.data.ItemDefinition

internal object ItemEditorItemListModelClosure : (ItemDefinition, String) -> Boolean {
    override fun invoke(item: ItemDefinition, query: String): Boolean {
        return item.name.lowercase().contains(query) || item.id.toString().contains(query)
    }
}
