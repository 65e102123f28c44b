/*
 * Hands out date, time and pattern formatters, building each one on its first request and keeping
 * it in one of four maps keyed by style constant or pattern string. Later calls with the same key
 * return that same instance. Each getter reads its map first, and only on a miss does it enter a
 * lock on the object, create the formatter through the matching create method and store it.
 */
package gr.dorbeno.sfa.utils.date

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

import org.apache.commons.lang3.time.FastDateFormat

object DateFormatCacher {
    private val dateFormats = HashMap<Int, DateFormat>()
    private val timeFormats = HashMap<Int, DateFormat>()
    private val simpleDateFormats = HashMap<String, SimpleDateFormat>()
    private val fastDateFormats = HashMap<String, FastDateFormat>()

    /**
     * Pattern running from year down to seconds with no separators, so formatted values are
     * fourteen digits long.
     */
    const val TIMESTAMP = "yyyyMMddHHmmss"

    @JvmStatic
    fun getDateInstance(style: Int): DateFormat {
        return dateFormats[style] ?: synchronized(this) {
            val newFormat = createNewDateFormatInstance(style)
            dateFormats[style] = newFormat
            newFormat
        }
    }

    @JvmStatic
    fun getTimeInstance(style: Int): DateFormat {
        return timeFormats[style] ?: synchronized(this) {
            val newFormat = createNewTimeFormatInstance(style)
            timeFormats[style] = newFormat
            newFormat
        }
    }

    @JvmStatic
    fun getSimpleDateFormat(format: String): SimpleDateFormat {
        // Keys are the exact pattern strings, so patterns that differ only in spacing or letter
        // case get separate entries.
        return simpleDateFormats[format] ?: synchronized(this) {
            val newFormat = createNewSimpleDateFormat(format)
            simpleDateFormats[format] = newFormat
            newFormat
        }
    }

    @JvmStatic
    fun getFastDateFormat(format: String): FastDateFormat {
        return fastDateFormats[format] ?: synchronized(this) {
            val newFormat = createNewFastDateFormat(format)
            fastDateFormats[format] = newFormat
            newFormat
        }
    }

    internal fun createNewDateFormatInstance(style: Int): DateFormat {
        return DateFormat.getDateInstance(style)
    }

    internal fun createNewTimeFormatInstance(style: Int): DateFormat {
        return DateFormat.getTimeInstance(style)
    }

    internal fun createNewSimpleDateFormat(format: String): SimpleDateFormat {
        // The default locale is read once, at creation, so a later locale change does not reach an
        // instance that is already cached.
        return SimpleDateFormat(format, Locale.getDefault())
    }

    internal fun createNewFastDateFormat(format: String): FastDateFormat {
        return FastDateFormat.getInstance(format)
    }
}
