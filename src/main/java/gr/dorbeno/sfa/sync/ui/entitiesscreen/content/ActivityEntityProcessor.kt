/*
 * Sets a DataEntity's description for an activity to the activity subject and the linked contact's
 * name, joined by " - " and read from the main database by ActivityId. On a failed query or no
 * match, the description stays as it was.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class ActivityEntityProcessor : DataEntityProcessor {

    override fun processEntity(context: Context, entity: DataEntity) {
        var mainHelper: MainDBHelper? = null
        var mainDB: SQLiteDatabase? = null
        var mainCur: Cursor? = null

        try {
            mainHelper = SFA.getDBHelper()
            mainDB = mainHelper!!.readableDatabase

            // The inner join drops activities whose AccountId matches no contact, so no row comes
            // back and the description is not touched.
            val query = "SELECT act.Subject || \" - \" || cont.Name as descr\n" +
                    "FROM Activities act\n" +
                    "INNER JOIN Contacts cont ON cont.ContactId=act.AccountId\n" +
                    "WHERE ActivityId=?"

            mainCur = mainDB!!.rawQuery(query, arrayOf<String>(entity.id))

            // Each pass overwrites the description, so if several rows came back the last one
            // wins.
            while (mainCur!!.moveToNext()) {
                entity.description = mainCur.getString(0)
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        } finally {
            // Closed in reverse order of opening; each is null-checked because the exception may
            // come before it was assigned.
            if (mainCur != null) mainCur!!.close()
            if (mainDB != null) mainDB!!.close()
            if (mainHelper != null) mainHelper!!.close()
        }
    }
}
