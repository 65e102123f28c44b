/*
 * Opens an existing sales document for editing from an entity entry. launchEntity reads the
 * document and its doc type in one query and turns that row into an XML action description. It
 * parses the XML into an action and runs it, passing the same row along. Any exception on the way
 * is reported and swallowed, so the caller never sees a failure.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import androidx.appcompat.app.AppCompatActivity

import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.parsers.ActionsParser
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.utils.XmlPullUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class DocumentLauncher : EntityLauncher {
    override fun launchEntity(activity: AppCompatActivity, entity: DataEntity) {
        try {
            val dbHelper = MainDBHelper(activity.applicationContext)
            // The query works out display values in SQL. Status 1 gives CancellingButtonVisibility
            // 'false'. Status 2 looks up the document whose CancelledDocumentId points here, and
            // status 3 uses the row's own CancelledDocumentId. Entry kind groups pick a
            // printLayout name and a checkRemainingBalance flag, and docTitle falls back to the
            // doc type code when documentcode is null. For example, status 3 with
            // CancelledDocumentId X yields CancellingDocId X and visibility 'true'.
            val query =    " select d.* " +
                    "       , dt.entrykind " +
                    "        , CASE WHEN Status = 1 THEN 'false'\n" +
                    "            ELSE 'true'\n" +
                    "         END as CancellingButtonVisibility " +
                    "        , CASE WHEN status = 2 THEN (select DocumentId from documents dms where dms.CancelledDocumentId = d.DocumentId)\n" +
                    "            WHEN status = 3 THEN d.CancelledDocumentId\n" +
                    "            ELSE '' \n" +
                    "         END as CancellingDocId " +
                    "        , CASE " +
                    "           WHEN EntryKind IN (1,2,26) THEN 'order'" +
                    "          WHEN EntryKind IN (3,4,5,9,20,21,25) THEN 'invoice'" +
                    "          WHEN EntryKind IN (6,7,12,22,23,24) THEN 'returns'" +
                    "        END as printLayout" +
                    "       , CASE " +
                    "           WHEN EntryKind IN (3,4,5,9,20,21,25) THEN 'true'" +
                    "          ELSE 'false' " +
                    "        END as checkRemainingBalance" +
                    "       , ifnull(d.documentcode,dt.code) docTitle " +
                    " from documents d join doctypes dt on d.DocumentTypeId = dt.DocTypeId and dt.CompanyId = d.CompanyId where DocumentId=?"

             // These groups repeat the ones in the printLayout CASE above, so the two lists must
             // change together.
             val entryKinds = listOf("1,2,26", "3,4,5,9,20,21,25", "6,7,12,22,23,24")
            // If no document matches the id, row stays this empty instance and the launch carries
            // on with it.
            var row = CursorRow()
            // The nested use blocks close the cursor, database and helper even when the query
            // throws. Only the first matching row is kept.
            dbHelper.use {
                val readableDatabase = dbHelper.readableDatabase
                readableDatabase.use {
                    val cursor = readableDatabase.rawQuery(query, arrayOf(entity.id))
                    cursor.use {
                        if (cursor.moveToNext()) {
                            row = CursorUtils.getRow(cursor)
                        }
                    }
                }
            }
            // The lookup wraps both sides in commas so it matches whole numbers only. Kind 2
            // matches because ",1,2,26," contains ",2,", and kind 6 is not found inside "26". A
            // null or unlisted kind gives an empty string.
            val entryKind = row.getString("EntryKind")
            // The entry kind group that contains the document's entry kind
            val entryKindValue = entryKinds.find { ",${it}," .contains(",${entryKind},") } ?: ""

            // Every value comes from the row except mode, fixed to edit, and showPrint, fixed to
            // false. entryKind carries the whole comma-separated group, not the single kind.
            val commandParams =   """<action title="" actionName="OrdersDetails" visible="false" command="anew/orders/createnew.vwd" commandType="show" >
            <param name="orderID" value="${row.getString("DocumentId")}"/>
            <param name="CompanyId" value="${row.getString("CompanyId")}"/>
            <param name="CompanySiteId" value="${row.getString("CompanySiteId")}"/>
            <param name="entryKind" value="${entryKindValue}"/>
            <param name="showPrint" value="false"/>
            <param name="printLayout" value="${row.getString("printLayout")}"/>
            <param name="CustomerId" value="${row.getString("CustomerId")}"/>
            <param name="siteID" value="${row.getString("CustomerSiteId")}"/>
            <param name="title" value="${row.getString("docTitle")}"/>
            <param name="docTypeID" value="${row.getString("DocumentTypeId")}"/>
            <param name="paymentID" value="${row.getString("PaymentTermId")}"/>
            <param name="shippingMethodID" value="${row.getString("ShippingMethodId")}"/>
            <param name="checkRemainingBalance" value="${row.getString("checkRemainingBalance")}"/>
            <param name="CancellingButtonVisibility" value="${row.getString("CancellingButtonVisibility")}"/>
            <param name="CancellingDocId" value="${row.getString("CancellingDocId")}"/>
            <param name="mode" value="edit" />
             <param name="OrderedByCustomerID" value="${row.getString("OrderedByCustomerID")}" />
             <param name="ShipToCustomerSiteID" value="${row.getString("ShipToCustomerSiteID")}" />
             <param name="ShipToCustomerID" value="${row.getString("ShipToCustomerID")}" />
             <param name="OrderedByCustomerSiteID" value="${row.getString("OrderedByCustomerSiteID")}" />
         </action>
"""
            val xmlUtil = XmlPullUtils()
            xmlUtil.createParser(commandParams)
            // If createAction returns null, the !! below throws and the catch block reports it.
            val action = ActionsParser.getInstance().createAction(xmlUtil, 1)

            CommandExecutor.executeCommand(
                activity,
                action!!,
                row
            )
        } catch (e: Exception) {
            // The error is reported, not rethrown, so a failed launch ends here without reaching
            // the caller.
            ErrorReporter.reportError(e)
        }
    }

}
