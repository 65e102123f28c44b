/*
 * Exercises DateTimeUtils on fixed dates: parsing stored text and formatted strings and formatting
 * them back, null for unparsable or null input, weekend checks and working-day arithmetic, minute
 * conversion, parsing of date modes from definition text and rendering of millisecond durations.
 */
package gr.dorbeno.sfa.utils.date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The date conversions that documents, lists and plans store and read dates with. */
@RunWith(RobolectricTestRunner::class)
class DateTimeUtilsTest {

    @Test
    fun storedTextAndFormattedDatesRoundTrip() {
        val date = DateTimeUtils.getDateFromText("2024-03-05T14:30:00")!!
        assertEquals("2024-03-05T14:30:00", DateTimeUtils.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss"))
        assertEquals("2024-03-05", DateTimeUtils.formatDate(DateTimeUtils.getDateFromFormattedString("2024-03-05")!!, "yyyy-MM-dd"))
        assertNull(DateTimeUtils.getDateFromText("not a date"))
        assertNull(DateTimeUtils.getDateFromText(null))

        // getCalendarFromTS takes epoch milliseconds; hour 14 shows the calendar reads the time in
        // the same zone the text was parsed in.
        val calendar = DateTimeUtils.getCalendarFromTS(date.time)
        assertEquals(14, calendar.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun workingDaysStepOverWeekends() {
        // 2024-03-08 is a Friday.
        val friday = DateTimeUtils.getDateFromText("2024-03-08T10:00:00")!!
        assertFalse(DateTimeUtils.isWeekendDay(friday))
        assertTrue(DateTimeUtils.isWeekendDay(DateTimeUtils.addOneDay(friday)))
        // Two working days after Friday is Tuesday, four calendar days on.
        assertEquals(4, DateTimeUtils.goWorkingDaysForward(friday, 2))
        assertEquals(4 * 24 * 60, DateTimeUtils.daysToMinutes(4))
        val tuesday = DateTimeUtils.getDateFromText("2024-03-12")!!
        // From Friday to Tuesday the weekend is skipped, giving the same two working days that the
        // forward step of 2 covered.
        assertEquals(2, DateTimeUtils.getWorkingDaysBetweenTwoDates(friday, tuesday))
    }

    @Test
    fun modesAndDurationsReadAsTheDefinitionsWriteThem() {
        assertEquals(DateTimeUtils.DateMode.DATETIME, DateTimeUtils.DateMode.fromString("DateTime"))
        // A null mode string falls back to DATE.
        assertEquals(DateTimeUtils.DateMode.DATE, DateTimeUtils.DateMode.fromString(null))
        // 65,000 ms is 1 min 5 s, shown as "1:05"; 3,661,000 ms is 1 h 1 min 1 s, shown with an
        // hour field as "1:01:01".
        assertEquals("1:05", DateTimeUtils.prettifyDuration(65_000))
        assertEquals("1:01:01", DateTimeUtils.prettifyDuration(3_661_000))
    }
}
