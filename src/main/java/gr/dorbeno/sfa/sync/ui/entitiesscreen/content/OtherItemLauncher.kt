/*
 * Opens an edit or view screen for one OtherItems record. It looks up the record by the entity id,
 * left-joined to its categories, and derives a read-only flag and a title from RecordStatus. It
 * then builds an action XML from those columns, parses it, and runs it through the command
 * executor. The cursor, database and helper are closed before the action runs. Any failure is
 * reported, and the action is still built.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.parsers.ActionsParser
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.utils.XmlPullUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter

internal class OtherItemLauncher : EntityLauncher {

    override fun launchEntity(activity: AppCompatActivity, entity: DataEntity) {
        var helper: MainDBHelper? = null
        var db: SQLiteDatabase? = null
        var cur: Cursor? = null
        // Starts as an empty row, so the action below is still built when the query fails or
        // returns nothing.
        var otherItemRow = CursorRow()
        try {
            helper = SFA.getDBHelper()
            db = helper!!.readableDatabase
            val args = listOf(entity.id).toTypedArray()
            // A RecordStatus of 6 or 7 yields isReadOnly 'true' and the first title. Any other
            // status, including NULL, yields 'false' and the second title. The LEFT JOIN keeps an
            // item that has no category, with its category columns left null.
            cur = db.rawQuery("SELECT *, \n" +
                    "CASE WHEN oi.RecordStatus IN (6,7) THEN 'true' ELSE 'false' END isReadOnly, \n" +
                    "CASE WHEN oi.RecordStatus IN (6,7) THEN 'Προβολή είδους ανταγωνισμού' ELSE 'Επεξεργασία είδους ανταγωνισμού' END title \n" +
                    "FROM OtherItems oi \n" +
                    "LEFT JOIN OtherItemCategories cat ON oi.OtherItemId = cat.OtherItemId \n" +
                    "WHERE oi.OtherItemId=?", args)

            // Only the first joined row is used, so an item with several categories takes
            // whichever row comes first.
            if (cur.moveToNext()) {
                otherItemRow = CursorUtils.getRow(cur)
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        } finally {
            // Each resource is null-checked, because the try block can fail before it is assigned.
            cur?.close()
            db?.close()
            helper?.close()
        }
        // The params are filled from the row's columns, so the readOnly param carries the derived
        // isReadOnly value.
        val action = """<action title="" actionName="ShowOtherItem" visible="false" command="anew/otheritems/createnew.vwd" commandType="show" >
            <param name="title" value="${otherItemRow.getString("title")}" />
            <param name="OtherItemId" value="${otherItemRow.getString("OtherItemId")}" />
            <param name="OtherItemCategoryId" value="${otherItemRow.getString("OtherItemCategoryId")}" />
            <param name="LeafCategoryId" value="${otherItemRow.getString("LeafCategoryId")}" />
            <param name="readOnly" value="${otherItemRow.getString("isReadOnly")}" />
        </action>"""
        try {
            val xmlParser = XmlPullUtils().apply { createParser(action) }
            val otherItemsAction = ActionsParser.getInstance().createAction(xmlParser, 1)
            // The row itself is also handed to the command.
            CommandExecutor.executeCommand(activity, otherItemsAction, otherItemRow)
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }
}
