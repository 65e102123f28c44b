/*
 * Lists the server-side jobs in GalaxyJobs that are not in status 2, in JobID order, as DataEntity
 * items. After the database is closed, each item is passed to the processor registered for its
 * entity name so it can fill in extra details. On a query error, the error is reported and
 * whatever was read so far is returned.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.errors.ErrorReporter

internal class PendingJobsContentHandler : EntitiesContentHandler {

    override fun getTitle(context: Context): String = Localization.translate("Εκκρεμή δεδομένα στο server")

    override fun getAllEntities(context: Context): ArrayList<DataEntity> {
        var helper: MainDBHelper? = null
        var db: SQLiteDatabase? = null
        var cur: Cursor? = null
        val result = ArrayList<DataEntity>()
        try {
            helper = SFA.getDBHelper()
            db = helper!!.readableDatabase
            // In SQL, Status!=2 also drops rows whose Status is NULL.
            cur = db.rawQuery("SELECT EntityName, EntityID" +
                    " FROM GalaxyJobs WHERE Status!=2" +
                    " ORDER BY JobID", null)
            while (cur.moveToNext()) {
                val name = cur.getString(0)
                val id = cur.getString(1)
                result.add(DataEntity(name, id))
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        } finally {
            cur?.close()
            db?.close()
            helper?.close()
        }
        // Runs after the database is closed, because a processor may run its own query. Names with
        // no processor are left unchanged.
        result.forEach {
            DataEntityProcessorFactory.getProcessor(it.name)?.processEntity(context, it)
        }
        return result
    }
}
