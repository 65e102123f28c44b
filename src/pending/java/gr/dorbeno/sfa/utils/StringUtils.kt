/*
 * String helpers for locale-independent case changes, lenient parsing into UUID, color or
 * Calendar, membership tests and joining that drops nulls.
 */
package gr.dorbeno.sfa.utils

import android.graphics.Color

import gr.dorbeno.sfa.utils.date.DateFormatCacher

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Locale.ENGLISH keeps the result independent of the device locale, such as the Turkish dotted and
 * dotless i.
 */
fun String.toLower(): String = this.toLowerCase(Locale.ENGLISH)

fun String.toUpper(): String = this.toUpperCase(Locale.ENGLISH)

fun String.toUUIDOrNull(): UUID? = try {
    UUID.fromString(this)
} catch (t: Throwable) {
    null
}

fun String.toColor() = Color.parseColor(this)

/**
 * A null receiver never matches, since the array cannot hold nulls.
 */
fun String?.withIn(values: Array<String>, ignoreCase: Boolean = false): Boolean {
    for (value in values)
        if (value.equals(this, ignoreCase))
            return true
    return false
}

fun List<String>.toString(separator: String): String = joinToString(separator)

fun String?.nullWhenBlank(): String? = takeUnless { (it == null) || it.isBlank() }

fun isNullOrBlank(newValue: String?): Boolean = newValue?.trim()?.length ?: 0 <= 0

/**
 * Null elements are dropped first; a null delimiter gives an empty string even when elements
 * remain.
 */
fun joinToString(delimiter: CharSequence?, vararg elements: CharSequence?): String =
        elements.toList().filterNotNull().let { if (delimiter != null) it.joinToString(delimiter) else "" }

fun String?.toDate(): Calendar? {
    if (this == null)
        return null

    // The first pattern that parses the text wins
    val patternsToSearch = arrayOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss")
    for (pattern in patternsToSearch) {
        // A parse failure is swallowed so the next pattern is tried; for example, text without the
        // 'T' part fails the first pattern and falls through to the date-only one.
        try {
            val date: Date = DateFormatCacher.getFastDateFormat(pattern).parse(this)
            val calendar = Calendar.getInstance()
            calendar.time = date
            return calendar
        } catch (t: Throwable) {
        }
    }

    return null
}
