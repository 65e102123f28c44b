package gr.dorbeno.sfa.utils

import android.graphics.Color
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

fun String.toLower(): String = this.lowercase(Locale.ENGLISH)

/**
 * Count the occurrences of [pattern], not counting trailing ones
 */
fun String.countOccs(pattern: String): Int {
    // Trailing empty pieces are dropped, so "a,b,," with "," gives 1, and a string without the
    // pattern gives 0.
    return this.split(pattern).dropLastWhile { it.isEmpty() }.toTypedArray().size - 1
}

/** Extension function on a [String] used to get the trimmed substrings
 * found between [startStr] and [endStr]
 */
fun String.extractSubStrs(startStr: String, endStr: String): List<String> {
    val resultList = ArrayList<String>()
    // startStr and endStr are used as regex source, so metacharacters in them are not literal;
    // ".*?" is lazy and does not cross line breaks, giving the shortest match per pair.
    val p = Pattern.compile("$startStr(.*?)$endStr")
    val m = p.matcher(this)
    while (m.find()) {
        resultList.add(m.group(1).trim())
    }
    return resultList.ifEmpty { emptyList() }
}

/**
 * Extension function on a [String] used to get the substrings of the
 * content between a list of start and end substring pairs
 */
fun String.extractSubStrs(startEndPairs: List<Pair<String, String>>): List<String> {
    val resultList = ArrayList<String>()
    startEndPairs.forEach { resultList.addAll(extractSubStrs(it.first, it.second)) }
    return resultList
}

/**
 * Only letters, digits, dots and spaces count; mixed scripts, other punctuation or an empty string
 * give "NA".
 */
fun String.detectLang(): String {
    //Matching Greek or English
    return if (this.matches("^[A-Za-z\\d. ]+\$".toRegex())) "en"
    else if (this.matches("^[Α-Ωα-ω\\d. ]+\$".toRegex())) "gr"
    else "NA"
}

fun String.toUpper(): String = this.uppercase(locale = Locale.ENGLISH)

/** make a UUID from String, or null when it is not a valid UUID */
fun String.toUUIDOrNull(): UUID? = runCatching { UUID.fromString(this) }.getOrNull()

/**
 * check for multiple matching of string in array
 */
fun String?.withIn(values: Array<String>, ignoreCase: Boolean = false): Boolean {
    for (value in values) if (value.equals(this, ignoreCase)) return true
    return false
}

/**
 * Convert List to String using separator
 */
fun List<String>.toString(separator: String) = this.joinToString(separator)

/**
 * Return null when String is either null or blank
 */
fun String?.nullWhenBlank(): String? {
    return when {
        this == null || this.isBlank() -> {
            null
        }
        else -> {
            this
        }
    }
}

/** Returns true when [newValue] is null or empty after trimming. */
fun isNullOrBlank(newValue: String?): Boolean {
    return newValue?.trim()?.isEmpty() ?: true
}

/**
 * joinToString to StringExt by selectively providing non null elements
 */
fun joinToString(delimiter: CharSequence?, vararg elements: CharSequence?): String {
    val separated = elements
        .asSequence()
        .filterNotNull()

    // A null delimiter yields "" even when elements exist.
    return delimiter?.let {
        separated.joinToString(it)
    } ?: ""
}

/**
 * Converts this [String] to a [Calendar] object based on multiple
 * recognizable date patterns.
 *
 * For greater speed, try and match the pattern to one of the
 * [supported date formats][DateFormatCacher]
 */
fun String?.toDate(): Calendar? {
    if (this != null) {
        for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss")) {
            // The return inside the loop exits on the first pattern that parses; a failed parse
            // continues to the next pattern, so order matters: the longest pattern goes first.
            return try {
                val simpleDateFormat = DateFormatCacher.getFastDateFormat(pattern)
                Calendar.getInstance().apply {
                    this.time = simpleDateFormat.parse(this@toDate)
                }
            } catch (e: Throwable) { continue }
        }
    } else return null
    return null
}

fun String?.flatten(): String? {
    return this?.replace("_", "")?.lowercase(Locale.ENGLISH)
}


fun String?.isBool(): Boolean {
    if (this != null) {
        // Trimming removes every char up to ' ' (controls included), and Locale.ENGLISH keeps
        // lowercasing stable regardless of device locale.
        return BOOL_VALUES.contains("|" + this.trim { it <= ' ' }.lowercase(Locale.ENGLISH) + "|")
    }
    return false
}


fun String?.isTrue(): Boolean {
    if (this != null) {
        return TRUE_VALUES.contains("|" + this.trim { it <= ' ' }.lowercase(Locale.ENGLISH) + "|")
    }
    return false
}

fun String?.getBool(): Boolean {
    return this.isTrue()
}

fun String?.toFloat(): Float? {
    return this?.toFloatOrNull()
}

/**
 * Order matters: "!0.0" and "!1.0" must be replaced before "0.0"/"1.0", and those before bare
 * "t"/"f"; "xor" goes before "or", which it contains.
 */
fun String.toExpression(): String {
    return this
            .replace("!0.0", "1", ignoreCase = true)
            .replace("!1.0", "0", ignoreCase = true)
            .replace("0.0", "0", ignoreCase = true)
            .replace("1.0", "1", ignoreCase = true)
            .replace("true", "1", ignoreCase = true)
            .replace("false", "0", ignoreCase = true)
            .replace("t", "1", ignoreCase = true)
            .replace("f", "0", ignoreCase = true)
            .replace("!0", "1", ignoreCase = true)
            .replace("!1", "0", ignoreCase = true)
            .replace("and", "&&", ignoreCase = true)
            .replace("xor", "^", ignoreCase = true)
            .replace("or", "||", ignoreCase = true)
}

fun String.eqToNotBool(): String {
    // Only a negated literal true/false is flipped; anything else is just lowercased.
    if (this.startsWith("!") && this.substring(1).equals("true", ignoreCase = true)) return "false"
    if (this.startsWith("!") && this.substring(1).equals("false", ignoreCase = true)) return "true"
    return this.toLower()
}

/**
 * Decimals go first; otherwise "0.0" would become "false.false".
 */
fun String.binToBool(): String {
    return this
            .replace("0.0", "false", ignoreCase = true)
            .replace("1.0", "true", ignoreCase = true)
            .replace("0", "false", ignoreCase = true)
            .replace("1", "true", ignoreCase = true)
}

fun String?.eval(): Double? {
    if (this == null) return null
    return Evaluator(this).parse()
}

fun String.stripPunctuation(): String {
    return this
            .replace('ά', 'α', false)
            .replace('έ', 'ε', false)
            .replace('ί', 'ι', false)
            .replace('ή', 'η', false)
            .replace('ύ', 'υ', false)
            .replace('ό', 'ο', false)
            .replace('ώ', 'ω', false)
            .replace('Ά', 'Α', false)
            .replace('Έ', 'Ε', false)
            .replace('Ί', 'Ι', false)
            .replace('Ή', 'Η', false)
            .replace('Ύ', 'Υ', false)
            .replace('Ό', 'Ο', false)
            .replace('Ώ', 'Ω', false)
}

/**
 * Null becomes the literal text "null".
 */
fun String?.toDbString(): String {
    return this ?: "null"
}

/**
 * Values are wrapped in "|" so a lookup like "|1|" cannot match inside "|1.0|"; callers must add
 * the same delimiters.
 */
private const val BOOL_VALUES = "|true|!true|false|!false|1|1.0|!1|!1.0|0|0.0|!0|!0.0|t|f|!t|!f|"
private const val TRUE_VALUES = "|true|!false|1|1.0|!0|!0.0|t|!f|"

/**
 * Throws IllegalArgumentException for an unknown color string.
 */
fun String.toColor() = Color.parseColor(this)
