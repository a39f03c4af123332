/*
 * Formats a String-keyed entry as key=value, and a null value prints as null.
 */
package org.beldarex.rs3.cache.definition.editor

internal object ItemEditorSelectExportFieldExtrasClosure : (Map.Entry<String, Any?>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Any?>): CharSequence {
        return "${entry.key}=${entry.value}"
    }
}
