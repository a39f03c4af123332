package org.beldarex.rs3.cache.definition.editor

internal object ItemEditorSelectExportFieldClosure2 : (String?) -> CharSequence {
    override fun invoke(value: String?): CharSequence {
        // Null becomes the literal text "null" when joined.
        return value ?: "null"
    }
}
