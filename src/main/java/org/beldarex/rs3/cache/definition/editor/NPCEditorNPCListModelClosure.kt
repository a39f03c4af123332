/*
 * Matches an NPC when its lowercased name or its id digits contain the query. An uppercase query
 * letter never matches the name.
 */
package org.beldarex.rs3.cache.definition.editor

import org.beldarex.rs3.cache.definition.data.NPCDefinition

internal object NPCEditorNPCListModelClosure : (NPCDefinition, String) -> Boolean {
    override fun invoke(npc: NPCDefinition, query: String): Boolean {
        return npc.name.lowercase().contains(query) || npc.id.toString().contains(query)
    }
}
