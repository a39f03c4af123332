package org.beldarex.rs3.app.util

internal object StringUtilsArrayToStringClosure : (Int) -> CharSequence {
    // Negative values are shifted into the unsigned 16-bit range
    override fun invoke(value: Int): CharSequence {
        // Example: -1 becomes 65535 and -32768 becomes 32768; values below -65536 stay negative.
        return if (value < 0) {
            return (value + 0x10000).toString()
        } else {
            value.toString()
        }
    }
}
