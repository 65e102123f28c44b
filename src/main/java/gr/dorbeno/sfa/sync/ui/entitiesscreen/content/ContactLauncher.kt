/*
 * Opens the contact details screen for a DataEntity whose id is a ContactId. It first reads the
 * matching Contacts row into a CursorRow and closes the cursor, database and helper. It then
 * builds an inline XML action that points at the contact details view, parses it into a
 * ContextAction and hands it to CommandExecutor together with the row. Errors in either phase are
 * reported rather than thrown.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.appcompat.app.AppCompatActivity

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.commands.parsers.ActionsParser
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.utils.XmlPullUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class ContactLauncher: EntityLauncher {
    override fun launchEntity(activity: AppCompatActivity, entity: DataEntity) {
        var dbHelper: MainDBHelper? = null
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        // Starts empty, so the later steps still have a row when the lookup finds no contact.
        var row: CursorRow = CursorRow()
        try {
            dbHelper = SFA.getDBHelper()
            db = dbHelper.getReadableDatabase()!!
            val sql: String = """select *
from Contacts
where ContactId=?"""
            cursor = db.rawQuery(sql, arrayOf(entity.id))
            // Only the first matching row is copied, and any further rows are ignored.
            if (cursor!!.moveToNext()) {
                row = CursorUtils.getRow(cursor)
            }
        } catch (e: Exception) {
            // Falls through with an empty row so the action still runs
            ErrorReporter.reportError(e)
        } finally {
            // Released in reverse order of opening, and before the command runs, so no connection
            // from this lookup stays open while the action executes.
            cursor?.close()
            db?.close()
            dbHelper?.close()
        }


        // The ContactId is read back from the loaded row, not from entity.id.
        val xmlStr = "<action title=\"\" actionName=\"ContactDetails\" visible=\"false\" command=\"anew/contacts/details.vwd\" commandType=\"show\" >\n" +
            "            <param name=\"ContactId\" value=\"${row.getString("ContactId")}\"/>\n" +
            "        </action>"
        try {
            val parser: XmlPullUtils = XmlPullUtils()
            parser.createParser(xmlStr)
            val cmd: ContextAction = ActionsParser.getInstance().createAction(parser, 1)
            CommandExecutor.executeCommand(activity,cmd, row)
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
            return
        }
    }
}
