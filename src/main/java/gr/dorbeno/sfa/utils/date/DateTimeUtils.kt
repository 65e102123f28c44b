package gr.dorbeno.sfa.utils.date

import android.content.Context
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateTimeUtils {

    enum class DateMode {
        DATE,
        DATETIME,
        TIME;

        companion object {
            /** "datetime" or "time" (any case) give DATETIME or TIME; anything else, null included, gives DATE. */
            @JvmStatic
            fun fromString(value: String?): DateMode =
                values().firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: DATE
        }
    }

    /** The formats the app stores dates in, tried in turn when text is read back. */
    private val TEXT_FORMATS = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd",
        "dd/MM/yyyy HH:mm",
        "dd/MM/yyyy"
    )

    @JvmStatic
    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)

    @JvmStatic
    fun formatDate(calendar: Calendar, pattern: String): String = formatDate(calendar.time, pattern)

    /** Date and time as "yyyy-MM-dd HH:mm:ss", e.g. for file names. */
    @JvmStatic
    fun dateStr(calendar: Calendar): String = formatDate(calendar, "yyyy-MM-dd HH:mm:ss")

    @JvmStatic
    fun getCalendarFromTS(timestamp: Long): Calendar =
        Calendar.getInstance().apply { timeInMillis = timestamp }

    /** Reads a date stored as text in one of the app's formats; null when none fits. */
    @JvmStatic
    fun getDateFromText(text: String?): Date? {
        val value = text?.trim()
        if (value.isNullOrEmpty()) return null
        for (pattern in TEXT_FORMATS) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            try {
                return format.parse(value) ?: continue
            } catch (e: ParseException) {
                // tries the next format
            }
        }
        return null
    }

    @JvmStatic
    fun getDateFromFormattedString(text: String?): Date? = getDateFromText(text)

    /** The date in the medium date format; DATETIME adds the short time (the device's 12/24 h choice with a context), TIME gives the time alone. */
    @JvmStatic
    @JvmOverloads
    fun prettify(date: Date?, mode: DateMode, context: Context? = null): String {
        if (date == null) return ""
        val dateText = DateFormatCacher.getDateInstance(DateFormat.MEDIUM).format(date)
        if (mode == DateMode.DATE) return dateText
        val timeFormat = context?.let { android.text.format.DateFormat.getTimeFormat(it) }
            ?: DateFormatCacher.getTimeInstance(DateFormat.SHORT)
        if (mode == DateMode.TIME) return timeFormat.format(date)
        return "$dateText ${timeFormat.format(date)}"
    }

    /** A duration in milliseconds as "m:ss", or "h:mm:ss" from one hour up. */
    @JvmStatic
    fun prettifyDuration(millis: Long): String {
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millis.coerceAtLeast(0))
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.US, "%d:%02d", minutes, seconds)
    }

    @JvmStatic
    fun addDays(date: Date, days: Int): Date =
        Calendar.getInstance().apply { time = date; add(Calendar.DAY_OF_MONTH, days) }.time

    @JvmStatic
    fun addOneDay(date: Date): Date = addDays(date, 1)

    @JvmStatic
    fun getDateForward(date: Date, days: Int): Date = addDays(date, days)

    /** The day of [date] with the time of day of [timeOf]. */
    @JvmStatic
    fun copyTimeOnly(timeOf: Date, date: Date): Date {
        val source = Calendar.getInstance().apply { time = timeOf }
        return Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, source.get(Calendar.MINUTE))
            set(Calendar.SECOND, source.get(Calendar.SECOND))
            set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND))
        }.time
    }

    @JvmStatic
    fun isWeekendDay(date: Date): Boolean {
        val day = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK)
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY
    }

    /** Working days (Monday to Friday) after [from] up to and including [to]. */
    @JvmStatic
    fun getWorkingDaysBetweenTwoDates(from: Date, to: Date): Int {
        val day = Calendar.getInstance().apply { time = from.toStartOfDay() }
        val end = to.toStartOfDay()
        var days = 0
        while (day.time.before(end)) {
            day.add(Calendar.DAY_OF_MONTH, 1)
            if (!isWeekendDay(day.time)) days++
        }
        return days
    }

    /**
     * The calendar days from [date] to the day that lies [workingDays] working days later, so
     * weekends in between are stepped over.
     */
    @JvmStatic
    fun goWorkingDaysForward(date: Date, workingDays: Int): Int {
        val day = Calendar.getInstance().apply { time = date }
        var left = workingDays
        var calendarDays = 0
        while (left > 0) {
            day.add(Calendar.DAY_OF_MONTH, 1)
            calendarDays++
            if (!isWeekendDay(day.time)) left--
        }
        return calendarDays
    }

    @JvmStatic
    fun daysToMinutes(days: Int): Int = days * 24 * 60

    /** Moves the calendar back to the Monday of its week. */
    @JvmStatic
    fun goBackToWeekStart(calendar: Calendar) {
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
    }

    /** The locale's date format of [style] with the year left out. */
    @JvmStatic
    fun getShortDateInstanceWithoutYears(style: Int): DateFormat {
        val format = DateFormatCacher.getDateInstance(style)
        if (format !is SimpleDateFormat) return format
        val pattern = format.toPattern()
            .replace(Regex("[^\\p{Alpha}']*y+[^\\p{Alpha}']*"), " ")
            .trim()
        return SimpleDateFormat(pattern, Locale.getDefault())
    }
}
