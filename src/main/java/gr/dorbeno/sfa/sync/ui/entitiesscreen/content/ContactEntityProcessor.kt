/*
 * Sets a DataEntity's description to the name of the contact whose ContactId equals the entity id,
 * read from the main database. On a miss or an error, the description keeps its earlier value.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class ContactEntityProcessor : DataEntityProcessor {

    override fun processEntity(context: Context, entity: DataEntity) {
        var mainHelper: MainDBHelper? = null
        var mainDB: SQLiteDatabase? = null
        var mainCur: Cursor? = null

        try {
            mainHelper = SFA.getDBHelper()
            mainDB = mainHelper!!.readableDatabase

            val query = "SELECT Name\n" +
                    "FROM Contacts\n" +
                    "WHERE ContactId=?"

            mainCur = mainDB!!.rawQuery(query, arrayOf<String>(entity.id))

            // With no matching contact the loop never runs and the existing description stays;
            // with several matches, the last name read wins.
            while (mainCur!!.moveToNext()) {
                entity.description = mainCur.getString(0)
            }
        } catch (e: Exception) {
            // Errors are reported rather than thrown.
            ErrorReporter.reportError(e)
        } finally {
            // Each resource is null-checked because the exception may come before it was assigned.
            if (mainCur != null) mainCur!!.close()
            if (mainDB != null) mainDB!!.close()
            if (mainHelper != null) mainHelper!!.close()
        }
    }
}
