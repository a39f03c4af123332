/*
 * Converts between the text shown in Swing fields and the typed values and arrays behind it, and
 * decodes cp1252 strings from buffer readers. The parse functions fall back to -1, null or
 * five-slot null arrays on blank or unparsable input, and the matching ToString functions write
 * the bracketed, comma-separated forms those parsers accept. One 32-entry table for bytes
 * 0x80..0x9F is shared by getFromByte, toByte and fromByte. Strings are read in three forms:
 * length-prefixed, zero-terminated, or zero-terminated after an optional leading zero byte.
 */
package org.beldarex.rs3.app.util

import javax.swing.JCheckBox
import javax.swing.JTextField
import org.beldarex.rs3.core.buffer.read.BufferReader
import org.beldarex.rs3.core.buffer.read.Reader

object StringUtils {


    /**
     * Each row holds exactly three strings: an id, a value or value type, and a description that
     * may be empty. Ids such as 644, 686, 687 and 861 appear in more than one row.
     */
    val scripts: Array<Array<String>> = arrayOf(
        arrayOf("644", "1629", "Longsword Render Animation Id"),
        arrayOf("644", "Integer", "Render Animation Id"),
        arrayOf("687", "1 enable spec bar", ""),
        arrayOf("687", "0 disable spec bar", ""),
        arrayOf("686", "1", "staff combat styles"),
        arrayOf("686", "6", "scimitar/longsword combat styles"),
        arrayOf("686", "7", "two-handed sword combat styles"),
        arrayOf("686", "10", "warhammer combat styles"),
        arrayOf("686", "11", "whip combat styles"),
        arrayOf("686", "15", "halberd combat styles"),
        arrayOf("686", "16", "shortbow/longbow combat styles"),
        arrayOf("686", "17", "crossbow combat styles"),
        arrayOf("749", "(levelId)", ""),
        arrayOf("750", "(level required)", ""),
        arrayOf("861", "Integer", "Quest Id Requirement"),
        arrayOf("0", "Integer", "Stab attack bonus"),
        arrayOf("1", "Integer", "Slash attack bonus"),
        arrayOf("2", "Integer", "Crush attack bonus"),
        arrayOf("3", "Integer", "Magic attack bonus"),
        arrayOf("4", "Integer", "Range attack bonus"),
        arrayOf("5", "Integer", "Stab defense bonus"),
        arrayOf("6", "Integer", "Slash defense bonus"),
        arrayOf("7", "Integer", "Crush defense bonus"),
        arrayOf("8", "Integer", "Magic defense bonus"),
        arrayOf("9", "Integer", "Range defense bonus"),
        arrayOf("11", "Integer", "Prayer bonus"),
        arrayOf("14", "Integer", "Attack speed"),
        arrayOf("23", "Integer", "Ranged level requirement ? (20<- /40)"),
        arrayOf("277", "Integer", "Maxed skill requirement"),
        arrayOf("417", "Integer", "Summoning defense bonus"),
        arrayOf("528", "String", "Equipment tab Option (ActionButtons2)"),
        arrayOf("529", "String", "Equipment tab Option (ActionButtons3)"),
        arrayOf("530", "String", "Equipment tab Option (ActionButtons4)"),
        arrayOf("531", "String", "Equipment tab Option (ActionButtons5)"),
        arrayOf("641", "Integer", "Melee Strength bonus"),
        arrayOf("642", "Integer", "Magic Strength bonus"),
        arrayOf("643", "Integer", "Ranged Strength bonus"),
        arrayOf("644", "Integer", "Render Animation Id"),
        arrayOf("685", "Integer", "Magic damage"),
        arrayOf("686", "Integer", "Attack Styles Tab"),
        arrayOf("687", "Integer", "Special bar (1)"),
        arrayOf("749", "Integer", "Skill Id Requirment"),
        arrayOf("750", "Integer", "Skill Level Requirment"),
        arrayOf("751", "Integer", "Skill Id Requirment"),
        arrayOf("752", "Integer", "Skill Level Requirment"),
        arrayOf("753", "Integer", "Skill Id Requirment"),
        arrayOf("754", "Integer", "Skill Level Requirment"),
        arrayOf("755", "Integer", "Skill Id Requirment"),
        arrayOf("756", "Integer", "Skill Level Requirment"),
        arrayOf("757", "Integer", "Skill Id Requirment"),
        arrayOf("758", "Integer", "Skill Level Requirment"),
        arrayOf("861", "Integer", "Quest Id Requirement"),
        arrayOf("967", "Integer", "Absorb melee bonus"),
        arrayOf("968", "Integer", "Absorb range bonus"),
        arrayOf("969", "Integer", "Absorb magic bonus")
    )

    /**
     * toIntOrNull does not trim, so " 5" or "12a" both give the default.
     */
    fun parseInt(text: String?, default: Int = -1): Int = text?.toIntOrNull() ?: default
    /**
     * Out-of-range numbers keep only their low byte: "300" (0x12C) becomes 44 rather than the
     * default.
     */
    fun parseByte(text: String?, default: Byte = -1): Byte = text?.toIntOrNull()?.toByte() ?: default
    /**
     * Truncates like parseByte: "40000" becomes 40000 - 65536 = -25536.
     */
    fun parseShort(text: String?, default: Short = -1): Short = text?.toIntOrNull()?.toShort() ?: default
    fun parseBoolean(cb: JCheckBox?): Boolean = cb?.isSelected ?: false
    /**
     * Reinterprets an unsigned 16-bit value as signed, e.g. 40000 becomes -25536, while 32767 is
     * returned unchanged.
     */
    fun Int.toSignedShort(): Int = if (this > Short.MAX_VALUE.toInt()) this - 0x10000 else this

    fun parseIntArray(text: String?): IntArray? {
        if (text.isNullOrBlank()) return null
        // Only the ends are stripped of brackets, semicolons and spaces; separators inside the
        // text are handled by the split below.
        val clean = text.trim('[', ']', ';', ' ')
        // Commas and semicolons both separate values, and unparsable pieces are dropped, so "[1;
        // x, 3]" gives [1, 3].
        val parts = clean.split(",", ";").mapNotNull { it.trim().toIntOrNull() }
        return if (parts.isEmpty()) null else parts.toIntArray()
    }

    fun intArrayToString(arr: IntArray?): String {
        if (arr == null) return "[]"
        // -1 entries are left out, so [5, -1, 7] prints as "[5,7]" and an array of only -1 values
        // prints as "[]", the same as null.
        val filtered = arr.filter { it != -1 }
        return if (filtered.isEmpty()) "[]" else "[${filtered.joinToString(",")}]"
    }

    fun arrayToString(arr: IntArray?): String {
        // A null array prints as "-1". Otherwise every element is formatted by the shared closure
        // and joined with commas.
        return arr?.joinToString(",", transform = StringUtilsArrayToStringClosure) ?: "-1"
    }

    fun optionsToString(options: Array<String?>?): String {
        // Always exactly five slots: shorter input is padded with null and extra entries are
        // dropped.
        val trimmed = Array(5) { i -> options?.getOrNull(i) }
        return trimmed.joinToString(",", "[", "]", transform = StringUtilsOptionsToStringClosure)
    }

    fun parseOptions(text: String?): Array<String?> {
        if (text.isNullOrBlank()) return arrayOfNulls(5)
        val clean = text.trim('[', ']', ';', ' ')
        val raw = clean.split(",", ";")
        // "null" in any case, and blank pieces, become null. Other pieces keep any inner spaces,
        // so "[Wear, Drop]" yields " Drop" in the second slot.
        val cleaned = raw.map { s -> if (s.equals("null", true) || s.isBlank()) null else s }
        // "[Wear,null,,Drop]" gives Wear, null, null, Drop, null, always padded or cut to five.
        return Array(5) { i -> cleaned.getOrNull(i) }
    }

    fun setText(map: Map<String, JTextField>, key: String, value: Any?) {
        // A key with no field is ignored, and a null value clears the field.
        map[key]?.text = value?.toString() ?: ""
    }

    fun byteArrayToString(arr: ByteArray?): String {
        // Null and empty arrays both print as "[]". Bytes print signed, so 0xFF appears as -1.
        if (arr == null || arr.isEmpty()) return "[]"
        return "[${arr.joinToString(",")}]"
    }

    fun parseByteArray(text: String?): ByteArray? {
        if (text.isNullOrBlank()) return null

        val clean = text.trim('[', ']', ';', ' ')

        // Each number is cut to its low byte as in parseByte. If no piece parses, null is returned
        // rather than an empty array.
        val parts = clean.split(",", ";")
            .mapNotNull { it.trim().toIntOrNull()?.toByte() }
        return if (parts.isEmpty()) null else parts.toByteArray()
    }

    fun parseUnsignedShortArray(text: String?): IntArray? {
        if (text.isNullOrBlank()) return null

        val values = text.split(",")
            .map { s ->
                val raw = s.trim().toIntOrNull() ?: -1

                // Values from -32768 to 65535 pass through unchanged; anything else, including
                // unparsable text, becomes -1. For example, "70000" becomes -1 and "x" becomes -1.
                when {
                    raw in -32768..32767 -> raw
                    raw in 0..65535 -> raw
                       else -> -1
                }
            }
        return if (values.isEmpty()) null else values.toIntArray()
    }

    fun parseColorMappings(text: String?): Pair<IntArray?, IntArray?> {
        if (text.isNullOrBlank()) return null to null

        val origList = mutableListOf<Int>()
        val modList  = mutableListOf<Int>()

        // Expects pairs written like "[1,2],[3,4]". Splitting on "],[" and trimming the outer
        // brackets leaves "1,2" and "3,4".
        val entries = text.split("],[").map { it.trim('[', ']') }
        for (entry in entries) {
            val parts = entry.split(",")
            // A pair that does not have exactly two parts, or whose parts fail to parse, is
            // dropped from both lists, so the two arrays stay the same length. Parts are not
            // trimmed, so "[1, 2]" is dropped because " 2" does not parse.
            if (parts.size == 2) {
                val orig = parts[0].toIntOrNull()
                val mod  = parts[1].toIntOrNull()
                if (orig != null && mod != null) {
                    origList.add(orig)
                    modList.add(mod)
                }
            }
        }

        return (if (origList.isNotEmpty()) origList.toIntArray() else null) to
            (if (modList.isNotEmpty()) modList.toIntArray() else null)
    }

    // cp1252 characters for the byte range 0x80..0x9F
    private val CHAR_MAP = charArrayOf(
        '\u20AC', '\uFFFD',
        '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021', '\u02C6', '\u2030', '\u0160',
        '\u2039', '\u0152', '\uFFFD', '\u017D', '\uFFFD',
        '\uFFFD', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013',
        '\u2014', '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\uFFFD',
        '\u017E', '\u0178'
    )

    fun getFromByte(raw: Byte): Char {
        val code = raw.toInt() and 255
        // A zero byte throws, so callers must strip terminators before decoding. Bytes from 0xA0
        // upward map to the character with the same code.
        if (code == 0) {
            throw IllegalArgumentException("Non cp1252 character 0x" + code.toString(16) + " provided")
        } else {
            return if (code in 128..159) {
                val mapped = CHAR_MAP[code - 128]
                if (mapped.code == 0) '?' else mapped
            } else {
                code.toChar()
            }
        }
    }

    /**
     * The cp1252 byte of a character, through the same table as getFromByte; characters that
     * cp1252 cannot hold become '?'.
     */
    fun toByte(char: Char): Int {
        val mapped = CHAR_MAP.indexOf(char)
        return when {
            char != '\uFFFD' && mapped >= 0 -> 0x80 + mapped
            char.code < 256 -> char.code
            else -> '?'.code
        }
    }

    fun decode(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (byte in bytes) {
            // Goes through getFromByte, so any zero byte in the array makes decode throw.
            sb.append(getFromByte(byte))
        }
        return sb.toString()
    }

    fun readCp1252String(reader: Reader): String {
        // The first unsigned byte gives the length, so at most 255 bytes follow, with no
        // terminator.
        val length: Int = reader.readUnsignedByte()
        val array = ByteArray(length)
        for (i in 0 until length) {
            array[i] = reader.readByte().toByte()
        }
        return decode(array)
    }

    fun readCp1252String(reader: BufferReader): String {
        val array = mutableListOf<Byte>()
        var char: Int
        // Collects bytes up to but not including a zero byte, so the decode step never sees the
        // terminator that getFromByte would reject.
        while ((reader.readByte().also { char = it }) != 0) {
            array.add(char.toByte())
        }
        return decode(array.toByteArray())
    }

    fun Reader.readJagString() = buildString {
        // A leading zero byte is consumed and skipped; any other first byte is stepped back over
        // so that it becomes part of the string.
        if (readByte() != 0) position(position() - 1)
        while (true) {
            (readByte() and 0xFF).let {
                if (it == 0) return@buildString
                append(fromByte(it))
            }
        }
    }

    fun BufferReader.readJagString() = buildString {
        if (readByte() != 0) position(position() - 1)
        while (true) {
            (readByte() and 0xFF).let {
                if (it == 0) return@buildString
                append(fromByte(it))
            }
        }
    }

    fun fromByte(b: Int): Char = when(b) {
        in 0 until 0x80 -> b.toChar()
        in 0x80 until 0xA0 -> CHAR_MAP[b - 0x80]
        else -> b.toChar()
    }

}
