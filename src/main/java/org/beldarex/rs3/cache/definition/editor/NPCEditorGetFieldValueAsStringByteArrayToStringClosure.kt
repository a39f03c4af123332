/*
 * Turns a byte into its signed decimal text, so 0x80 shows as -128.
 */
package org.beldarex.rs3.cache.definition.editor

internal object NPCEditorGetFieldValueAsStringByteArrayToStringClosure : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return value.toString()
    }
}
