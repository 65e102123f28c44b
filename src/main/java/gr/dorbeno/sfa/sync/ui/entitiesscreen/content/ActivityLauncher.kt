/*
 * Opens the screen for one activity. It loads the activity row, joined with its activity type and
 * contact, into a CursorRow and hands that row to AppointmentsManager.showActivity. The SQL also
 * computes visibility and read-only flags as 'true'/'false' strings from RecordStatus and
 * StatusClassId. It adds the current company id from settings as a column. Database errors are
 * reported and the screen is still shown, with an empty CursorRow if nothing was read.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.screens.calendar.screen.AppointmentsManager
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class ActivityLauncher : EntityLauncher {

    override fun launchEntity(activity: AppCompatActivity, entity: DataEntity) {
        var mainHelper: MainDBHelper? = null
        var mainDB: SQLiteDatabase? = null
        var mainCur: Cursor? = null
        // Starts empty, so showActivity receives a row even when the query fails or finds no
        // activity.
        var act: CursorRow = CursorRow()
        val companyId = SFAApplication.settings.companyId

        try {
            mainHelper = SFA.getDBHelper()
            mainDB = mainHelper!!.readableDatabase

            // Example: RecordStatus 6 with StatusClassId 3 makes PDFVisibility, readonly,
            // expensesReadonly and expensesPDFVisibility 'true' and SaveButtonVisibility 'false'.
            // RecordStatus 1 with StatusClassId 5 makes every flag 'false', including
            // SaveButtonVisibility, which depends on StatusClassId alone. The LEFT JOINs keep an
            // activity that has no type or contact, but the title is then NULL.
            val query =
                    "SELECT a.*,cont.*, at.ActivityKindId, at.Code as ActivityTypeCode,cont.ContactId as ContactId,\n" +
                            "cont.ContactId as customerGID, '" + companyId + "' as CurrentCompanyId, a.CompanyId as ActivityCompanyId, \n" +
                            "a.AccountAddressId as ContactAddressId, a.QuestionaireID, cont.Email as ContactEmail, \n" +
                            "CASE WHEN a.RecordStatus IN (6,7) THEN 'true' ELSE 'false' END as PDFVisibility, \n" +
                            "CASE WHEN a.RecordStatus IN (6,7) AND a.StatusClassId == 3 THEN 'true' ELSE 'false' END as readonly, \n" +
                            "CASE WHEN a.RecordStatus IN (6,7) THEN 'true' ELSE 'false' END as expensesReadonly, \n" +
                            "CASE WHEN a.StatusClassId IN (3,5) AND a.RecordStatus IN (6,7) THEN 'true' ELSE 'false' END expensesPDFVisibility, " +
                            "CASE WHEN a.StatusClassId IN (3,5) THEN 'false' ELSE 'true' END SaveButtonVisibility, " +
                            "at.Description || ' ' || '-' || ' ' || cont.Name as title \n" +
                            "FROM Activities a \n" +
                            "LEFT JOIN ActivityTypes at ON a.ActivityTypeId = at.ActivityTypeId \n" +
                            "LEFT JOIN Contacts cont ON cont.ContactId = a.AccountId \n" +
                            "WHERE a.ActivityId = ? "

            mainCur = mainDB!!.rawQuery(query, arrayOf<String>(entity.id))

            // Only the first matching row is read.
            if (mainCur!!.moveToNext()) {
                act = CursorUtils.getRow(mainCur)
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        } finally {
            if (mainCur != null) mainCur!!.close()
            if (mainDB != null) mainDB!!.close()
            if (mainHelper != null) mainHelper!!.close()
        }

        // Runs after the finally block, so the database is closed before the screen opens.
        AppointmentsManager.getInstance(activity).showActivity(activity, act)
    }
}
