/*
 * Formats a Long-keyed entry as key=value; for example, 42=null for a null value.
 */
package org.beldarex.rs3.cache.definition.editor

internal object ItemEditorSelectExportFieldParamsClosure : (Map.Entry<Long, Any?>) -> CharSequence {
    override fun invoke(entry: Map.Entry<Long, Any?>): CharSequence {
        return "${entry.key}=${entry.value}"
    }
}
