/*
 * Describes an entry shown in the day view, and turns a time string into an hour and minute using
 * a cached date format for the given pattern.
 */
package gr.dorbeno.sfa.ui.dayview

import gr.dorbeno.sfa.utils.date.DateFormatCacher

import java.util.Calendar

interface DayEvent {
    val id: String
    val color: Int
    val icon: Int?
    val title: String
    val subtitle: String
    val from: DayTime
    val to: DayTime
    val priority:Int?
    val cancelled:Boolean
    val finished:Boolean
}

/**
 * Parses with the pattern and keeps only hour and minute in the default time zone; any parse
 * failure gives null instead of throwing.
 */
fun String.toDayTime(format: String): DayTime? {
    return try {
        val date = DateFormatCacher.getFastDateFormat(format).parse(this)
        val calendar = Calendar.getInstance().apply { time = date }
        DayTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
    } catch (t: Throwable) {
        null
    }
}
