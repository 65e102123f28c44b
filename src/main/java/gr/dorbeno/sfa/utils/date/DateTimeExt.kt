/*
 * Extension helpers that move a Date to the start of its day or to a nearby Monday or Sunday, read
 * calendar fields, and convert between Date, millisecond longs and strings through cached
 * FastDateFormat instances.
 */
package gr.dorbeno.sfa.utils.date

import java.util.Calendar
import java.util.Date

import org.apache.commons.lang3.time.FastDateFormat

const private val MILLIS_IN_DAY = 24 * 60 * 60 * 1000

fun Date.toStartOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
    return cal.time
}

fun Date.toStartOfWeek(): Date {
    // Steps back one day at a time until it reaches Monday. The time of day is kept, so combine
    // this with toStartOfDay to get midnight.
    return findDay(dayType = Calendar.DAY_OF_WEEK, dayValue = Calendar.MONDAY, movement = -1)
}

fun Date.toEndOfWeek(): Date {
    return findDay(dayType = Calendar.DAY_OF_WEEK, dayValue = Calendar.SUNDAY, movement = 1)
}

/**
 * Moves one day per step until the field equals dayValue. A Monday input with movement -1 comes
 * back unchanged, and a Wednesday takes two steps.
 */
fun Date.findDay(dayType: Int, dayValue: Int, movement: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    while (cal.get(dayType) != dayValue) {
        cal.add(Calendar.DATE, movement)
    }
    return cal.time
}

fun Date.get(field: Int): Int {
    val cal = Calendar.getInstance()
    cal.time = this
    return cal[field]
}

fun Long.toDate(): Date {
    val date = Date()
    date.time = this
    return date
}

fun Date.toString(format: String): String {
    return DateFormatCacher.getFastDateFormat(format).format(this)
}


/**
 * Returns null instead of throwing when the text does not match the pattern.
 */
fun String.toDate(format: String): Date? {
    val dateFormat: FastDateFormat = DateFormatCacher.getFastDateFormat(format)
    return try {
        dateFormat.parse(this)
    } catch (e: Throwable) {
        null
    }
}
