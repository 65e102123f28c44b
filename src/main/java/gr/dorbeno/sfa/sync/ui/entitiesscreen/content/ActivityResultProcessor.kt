/*
 * Sets a DataEntity's description for an activity result to the parent activity's subject,
 * followed by the result's description in parentheses, read from the main database. The
 * description is assigned after the database is closed. It becomes an empty string when the query
 * fails, finds no row or yields NULL.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class ActivityResultProcessor : DataEntityProcessor {

    override fun processEntity(context: Context, entity: DataEntity) {
        var mainHelper: MainDBHelper? = null
        var mainDB: SQLiteDatabase? = null
        var mainCur: Cursor? = null
        var descr: String? = null

        try {
            mainHelper = SFA.getDBHelper()
            mainDB = mainHelper!!.readableDatabase

            // A NULL result description becomes an empty string, so subject "Visit" with
            // description "Done" gives "Visit(Done)" and with no description gives "Visit"; a NULL
            // subject makes the whole value NULL.
            val query = "SELECT subject || case when r.description is null then '' else '(' || r.description || ')' end " +
                    "             FROM ActivityResults r " +
                    "             JOIN Activities a " +
                    "               ON a.activityid = r.activityid " +
                    "            WHERE activityresultid = ?"

            mainCur = mainDB!!.rawQuery(query, arrayOf<String>(entity.id))

            // Only the first row is read.
            if (mainCur!!.moveToFirst()) {
                descr = mainCur.getString(0)
            }
        } catch (e: Exception) {
            // Errors are reported rather than thrown, and descr stays null.
            ErrorReporter.reportError(e)
        } finally {
            if (mainCur != null) mainCur!!.close()
            if (mainDB != null) mainDB!!.close()
            if (mainHelper != null) mainHelper!!.close()
        }
        // Unlike the processors that leave the description untouched on a miss, this one
        // overwrites it even after a failure or a miss.
        entity.description = descr ?: ""
    }
}
