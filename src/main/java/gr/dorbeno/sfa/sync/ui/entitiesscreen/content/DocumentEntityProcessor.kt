/*
 * Sets a document entity's description to its document number and its customer's name. For
 * example, number 57 and customer North give "57 - North". A missing number appears as the text
 * null.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class DocumentEntityProcessor: DataEntityProcessor {
    override fun processEntity(context: Context, entity: DataEntity) {
        var dbHelper: MainDBHelper? = null
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            dbHelper = SFA.getDBHelper()
            db = dbHelper.getReadableDatabase()
            val sql: String = """SELECT ifNull(d.DocumentNumber,'null') || ' - ' || c.Name as descr
FROM Documents d
LEFT JOIN Companies sys ON sys.IsSystem = 1 INNER JOIN Customers c ON c.CustomerId=d.CustomerId and (c.CompanyId = ? or c.CompanyId = sys.CompanyId) WHERE d.DocumentId=?"""
            // The first parameter is the current company id. The customer must belong to that
            // company or to a company flagged IsSystem. With no system company, sys.CompanyId is
            // null and only the current company matches.
            cursor = db!!.rawQuery(sql, arrayOf<String?>(SFAApplication.settings.companyId.toString(), entity.id))
            // Each row overwrites the description, so the last row wins. With no match, or when
            // the query fails, the description is left unchanged.
            while (cursor!!.moveToNext()) {
                entity.description = cursor.getString(0)
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        } finally {
            cursor?.close()
            db?.close()
            dbHelper?.close()
        }
    }
}
