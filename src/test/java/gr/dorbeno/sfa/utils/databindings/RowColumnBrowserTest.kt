/*
 * Fills a CursorRow and a CustomDataBrowser by hand and reads them back through getData,
 * containsColumn and getColumnNames. Lookups ignore the case of the column name, getData returns
 * text, and a null or absent column reads as an empty string.
 */
package gr.dorbeno.sfa.utils.databindings

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.utils.databindings.columnbrowser.CustomDataBrowser
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The column browsers that data bindings read a row's values through. */
@RunWith(RobolectricTestRunner::class)
class RowColumnBrowserTest {

    @Test
    fun readsTheRowsColumnsWithoutRegardToCase() {
        val row = CursorRow().apply {
            put("CustomerId", "C-17")
            put("Total", 12.5)
            put("Notes", null)
        }
        val browser = RowColumnBrowser(row)

        assertEquals("C-17", browser.getData("customerid"))
        // The Double 12.5 comes back as the string "12.5".
        assertEquals("12.5", browser.getData("Total"))
        assertEquals("", browser.getData("Notes"))
        assertEquals("", browser.getData("Missing"))
        assertTrue(browser.containsColumn("TOTAL"))
        assertFalse(browser.containsColumn("Missing"))
        // Compared as a set, since only the names and not their order are checked here.
        assertEquals(setOf("CustomerId", "Total", "Notes"), browser.getColumnNames().toSet())
    }

    @Test
    fun customBrowserKeepsTheValuesAdded() {
        val browser = CustomDataBrowser().apply {
            addValue("value", "2024-03-05")
            addValue("count", 3)
        }

        assertEquals("2024-03-05", browser.getData("Value"))
        assertEquals("3", browser.getData("count"))
        // Names keep the case and insertion order they were added in, though lookups ignore case.
        assertEquals(listOf("value", "count"), browser.getColumnNames())
    }
}
