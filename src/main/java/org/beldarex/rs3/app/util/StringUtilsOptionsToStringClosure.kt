/*
 * Returns each string unchanged, turning null into the text "null".
 */
package org.beldarex.rs3.app.util

internal object StringUtilsOptionsToStringClosure : (String?) -> CharSequence {
    override fun invoke(value: String?): CharSequence {
        return value ?: "null"
    }
}
