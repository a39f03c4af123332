/*
 * Returns the string, or the text "null" when it is null.
 */
package org.beldarex.rs3.cache.definition.editor

internal object ItemEditorSelectExportFieldClosure : (String?) -> CharSequence {
    override fun invoke(value: String?): CharSequence {
        return value ?: "null"
    }
}
