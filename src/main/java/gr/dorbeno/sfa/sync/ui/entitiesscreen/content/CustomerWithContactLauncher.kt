/*
 * Opens the customer details screen for a DataEntity whose id is a CustomerId. It reads the full
 * Customers row, then closes the cursor, database and helper. It fills an inline XML action with
 * values from that row, parses it into a ContextAction and runs it through CommandExecutor with
 * the row. A lookup failure is reported and the action still runs with an empty row. A parse or
 * run failure is only reported.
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

class CustomerWithContactLauncher: EntityLauncher {
    override fun launchEntity(activity: AppCompatActivity, entity: DataEntity) {
        var dbHelper: MainDBHelper? = null
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        var row: CursorRow = CursorRow()
        try {
            dbHelper = SFA.getDBHelper()
            db = dbHelper.getReadableDatabase()!!
            val sql: String = """select *
from Customers
where CustomerId=?"""
            cursor = db.rawQuery(sql, arrayOf(entity.id))
            // Only the first matching row is kept.
            if (cursor!!.moveToNext()) {
                row = CursorUtils.getRow(cursor)
            }
        } catch (e: Exception) {
            // Falls through with an empty row so the action still runs
            ErrorReporter.reportError(e)
        } finally {
            cursor?.close()
            db?.close()
            dbHelper?.close()
        }


        // The customer id is sent twice, as entityID and CustomerId, and PaymentTermId is sent as
        // paymentID. Only Name is escaped. Its & is replaced first so the entities added for < and
        // quotes are not escaped again, so a"b&c becomes a&quot;b&amp;c. A null name becomes the
        // text null.
        val xmlStr = "<action title=\"\" actionName=\"CustomerDetails\" visible=\"false\" command=\"anew/customers/details.vwd\" commandType=\"show\" >\n" +
            "            <param name=\"entityID\" value=\"${row.getString("CustomerId")}\"/>\n" +
            "            <param name=\"customerName\" value=\"${escapeXmlAttr(row.getString("Name"))}\"/>\n" +
            "            <param name=\"CustomerId\" value=\"${row.getString("CustomerId")}\"/>\n" +
            "            <param name=\"ContactId\" value=\"${row.getString("ContactId")}\"/>\n" +
            "            <param name=\"CompanyId\" value=\"${row.getString("CompanyId")}\"/>\n" +
            "            <param name=\"paymentID\" value=\"${row.getString("PaymentTermId")}\"/>\n" +
            "        </action>"
        try {
            val parser: XmlPullUtils = XmlPullUtils()
            parser.createParser(xmlStr)
            val cmd: ContextAction = ActionsParser.getInstance().createAction(parser, 1)
            // The same row is passed along with the command, alongside the values written into the
            // XML.
            CommandExecutor.executeCommand(activity,cmd, row)
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
            return
        }
    }

    // Escapes free text for use inside a double-quoted XML attribute
    private fun escapeXmlAttr(value: String?): String =
        value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
}
