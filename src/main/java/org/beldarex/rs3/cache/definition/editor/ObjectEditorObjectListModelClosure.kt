/*
 * Matches an object when its lowercased name or its decimal id contains the query, which is not
 * lowercased here.
 */
package org.beldarex.rs3.cache.definition.editor

import org.beldarex.rs3.cache.definition.data.ObjectDefinition

internal object ObjectEditorObjectListModelClosure : (ObjectDefinition, String) -> Boolean {
    override fun invoke(obj: ObjectDefinition, query: String): Boolean {
        return obj.name.lowercase().contains(query) || obj.id.toString().contains(query)
    }
}
