/*
 * Sets a customer entity's description to the customer's name, read from Customers joined to
 * Companies. The join keeps the customer only if its company is the current company from settings
 * or a company flagged IsSystem = 1.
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

class CustomerWithContactEntityProcessor: DataEntityProcessor {
    override fun processEntity(context: Context, entity: DataEntity) {
        var dbHelper: MainDBHelper? = null
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            dbHelper = SFA.getDBHelper()
            db = dbHelper.getReadableDatabase()
            val sql: String = "SELECT Name FROM Customers INNER JOIN Companies cmp on cmp.CompanyId = Customers.CompanyId AND (cmp.CompanyId = ? OR cmp.IsSystem = 1)" +
                    "WHERE CustomerId=?"
            cursor = db!!.rawQuery(sql, arrayOf<String?>(SFAApplication.settings.companyId.toString(), entity.id))
            // Each row overwrites the description, so the last row wins. With no match, the
            // description is left as it was.
            while (cursor!!.moveToNext()) {
                entity.description = cursor.getString(0)
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
            // On failure the error is reported and the description is left unchanged, while
            // finally still closes everything.
            return
        } finally {
            cursor?.close()
            db?.close()
            dbHelper?.close()
        }
    }
}
