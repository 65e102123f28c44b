/*
 * Builds numbering.db holding only the DocTypes, Numberings and DocTypeNumberings tables from the
 * schema files. It seeds document type t1 (code ORD), numbering n1 (display A, current number 41)
 * at company c0 and site s0, and a link between the two. The tests then ask OrderNumberingHandler
 * for the numbering info and increment it. The next number must move from 42 to 43, both with a
 * fresh handler for each call and with one handler reused after the save.
 */
package gr.dorbeno.sfa.documents.utils.numberings

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import gr.dorbeno.sfa.data.db.ColumnTypeJsonAdapter
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.db.DateJsonAdapter
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.UUIDJsonAdapter
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * An order's code comes from its document type's numbering at the company site, and saving takes the
 * next number. Runs on a database built from the schema files, as the sync download builds it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderNumberingTest {

    private val company = "c0"
    private val site = "s0"

    /**
     * `runBlocking` because `createDatabase` suspends; the function returns the writable handle
     * opened afterwards, with the seed rows already in.
     */
    private fun database(): SQLiteDatabase = runBlocking {
        val moshi = Moshi.Builder().add(ColumnTypeJsonAdapter()).add(UUIDJsonAdapter()).add(DateJsonAdapter()).add(KotlinJsonAdapterFactory()).build()
        // Tries the path from the module's parent first, then from the module; `first` throws if
        // neither exists.
        val folder = listOf("../src/main/assets/anew/schema", "src/main/assets/anew/schema").map(::File).first { it.isDirectory }
        val schema = listOf("DocTypes", "Numberings", "DocTypeNumberings").map {
            moshi.adapter(TableInfo::class.java).lenient().fromJson(File(folder, "$it.tbl").readText().removePrefix("\uFEFF"))!!
        }
        val app = RuntimeEnvironment.getApplication()
        val created = DBManagerImpl(app, Executors.newSingleThreadExecutor().asCoroutineDispatcher()).createDatabase(DBInfo("numbering.db", 1), schema)
        assertFalse(created.toString(), created.hasError)
        SQLiteDatabase.openDatabase(app.getDatabasePath("numbering.db").path, null, SQLiteDatabase.OPEN_READWRITE).apply {
            execSQL("INSERT INTO DocTypes (DocTypeId, CompanyId, Code, Description, EntryKind) VALUES ('t1', ?, 'ORD', 'Sales order', 1)", arrayOf(company))
            // CurrentNumber 41, so the next number to use is 42.
            execSQL("INSERT INTO Numberings (NumberingId, CompanyId, CompanySiteId, DisplayCode, CurrentNumber, Usage) VALUES ('n1', ?, ?, 'A', 41, 0)", arrayOf(company, site))
            execSQL("INSERT INTO DocTypeNumberings (DocTypeNumberingId, CompanyId, DocTypeId, NumberingId) VALUES ('tn1', ?, 't1', 'n1')", arrayOf(company))
        }
    }

    @Test
    fun orderTakesTheNextNumberOfItsSiteNumbering() {
        val db = database()
        val info = OrderNumberingHandler().getNumberingInfo(db, "t1", company, site, "n1")!!
        // The three fields are compared as one list, so a failure shows them side by side.
        assertEquals(listOf("ORD", "A", 42), listOf(info.docTypeCode, info.numberingDisplayCode, info.nextNumberToUse))

        // Saving the order stores the number it took; the next order gets the one after it
        OrderNumberingHandler().incrementNumbering(db, "t1", company, site, "n1")
        assertEquals(43, OrderNumberingHandler().getNumberingInfo(db, "t1", company, site, "n1")!!.nextNumberToUse)
    }

    @Test
    fun theSameHandlerGivesTheNextNumberAfterASave() {
        val db = database().apply { execSQL("UPDATE Numberings SET Usage = 2") } // a usage other than 0 keeps the loaded info
        val handler = OrderNumberingHandler()
        // One handler reads the info, stores the number and reads again; the second read must
        // still show 43.
        assertEquals(42, handler.getNumberingInfo(db, "t1", company, site, "n1")!!.nextNumberToUse)
        handler.incrementNumbering(db, "t1", company, site, "n1")
        assertEquals(43, handler.getNumberingInfo(db, "t1", company, site, "n1")!!.nextNumberToUse)
    }
}
