/*
 * Opens an existing collection document for an entity entry. launchEntity loads the financial
 * document joined with its lines and customer, then builds an XML action for the collection screen
 * from the first row. It parses that action and runs it with the row. A missing database, cursor
 * or row ends the call silently, exceptions are reported, and the helper is closed in every case.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.parsers.ActionsParser
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.utils.XmlPullUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class FinDocumentLauncher : EntityLauncher {

    override fun launchEntity(activity: AppCompatActivity, entity: DataEntity) {
        val dbHelper = SFA.getDBHelper()
        try {
            val db = dbHelper.readableDatabase ?: return
            // Only lines of this document are joined, and only the first resulting row is used.
            val query =    "SELECT d.* " +
                    ",l.CustomerId, CustomerSiteId, c.name, d.* " +
                    "            FROM FinDocuments d " +
                    "             JOIN FinDocumentLines l " +
                    "               ON l.FinDocumentId = d.FinDocumentId " +
                    "             JOIN Customers c " +
                    "               ON l.CustomerId = c.CustomerId " +
                    "            WHERE d.FinDocumentId = ? "
            // lateinit works here because every path that does not assign row returns first, so
            // row is set before the action is built.
            lateinit var  row:CursorRow
            db.use {
                // A return from inside use and try still closes the cursor and database and runs
                // the finally block.
                val cursor = db.rawQuery(query, arrayOf(entity.id)) ?: return
                cursor.use { cursor ->
                    row = if (cursor.moveToFirst()) {
                        CursorUtils.getRow(cursor)
                    } else
                        return

                }
            }
            // The customer name goes through TextUtils.htmlEncode, so characters such as & or
            // quotes in it keep the XML parseable. If getString yields null, toString makes it the
            // text "null".
            val actionXml = "<action title=\"\" actionName=\"CollectionDetails\" visible=\"false\" command=\"anew/collections/createnew.vwd\" commandType=\"show\" > " +
                    "<param name=\"collectionID\" value=\"${row.getString("FinDocumentId")}\"/>" +
                    "<param name=\"CustomerId\" value=\"${row.getString("CustomerId")}\"/>" +
                    "<param name=\"siteID\" value=\"${row.getString("CustomerSiteId")}\"/>" +
                    "<param name=\"title\" value=\"${TextUtils.htmlEncode(row.getString("Name").toString())}\"/>" +
                    "<param name=\"CompanyId\" value=\"${row.getString("CompanyId")}\"/>" +
                    "</action>"
            val xmlUtil = XmlPullUtils()
            xmlUtil.createParser(actionXml)
            val action = ActionsParser.getInstance().createAction(xmlUtil, 1)


            CommandExecutor.executeCommand(
                activity,
                action!!,
                row
            )
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        } finally {
            // Runs on normal completion, early returns and errors alike, after db.use has already
            // closed the database.
            dbHelper.close()
        }
    }
}
