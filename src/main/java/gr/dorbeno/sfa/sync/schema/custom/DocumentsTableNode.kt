/*
 * Selects the documents that are due for upload and builds one JSON object per document.
 * gatherDataQuery chooses document ids from the mode and the online flag. gatherData runs that
 * query, applies the single-record filter and collects each document's data through a
 * DataCollector over this node. It rewrites offline-final documents that have Status 2 before
 * adding them. Unlike the customer nodes, this one catches Throwable, so errors as well as
 * exceptions are reported and a partial array is still returned.
 */
package gr.dorbeno.sfa.sync.schema.custom

import android.content.Context
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.sync.datacollector.DataCollector
import gr.dorbeno.sfa.sync.datacollector.DataFilter
import gr.dorbeno.sfa.sync.datacollector.SingleRecordFilter
import gr.dorbeno.sfa.sync.upload.UploadEntityJob
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import org.json.JSONArray
import org.json.JSONObject

class DocumentsTableNode : CustomSchemaTableNode("Documents", "DocumentId", true) {

    override fun gatherData(
        context: Context,
        mode: UploadEntityJob.DataSyncMode,
        filter: DataFilter,
        online : Boolean
    ): JSONArray {

        val dataArray = JSONArray()

        try {
            MainDBHelper(context).use { dbHelper ->
                dbHelper.readableDatabase.rawQuery(gatherDataQuery(mode, online), null).use { cursor ->
                    val documentDataCollector = DataCollector(this)

                    while (cursor.moveToNext()) {
                        val documentId = cursor.getString(0)
                        // Filtering happens after the query, so every row is still read; ids match
                        // ignoring case.
                        if (filter is SingleRecordFilter)
                            if (!documentId.equals(filter.recordID, true))
                                continue


                        // The extra "Status" argument goes to the collector, and the check below
                        // reads "Status" and "RecordStatus" from its result.
                        val documentData = documentDataCollector.collectDataForSpecificItem("DocumentId", documentId, "Status")

                        // Offline-final documents with Status 2 are sent with Status 1,
                        // together with their first FinEntryInfo entry
                        if (documentData != null) {
                            // Indexing uses JSONObject.get, which throws when a key is absent; the
                            // throw lands in the catch below and ends the whole loop. Both sides
                            // are compared as strings, so a numeric 2 and a string "2" match
                            // alike.
                            if (documentData["Status"].toString().equals(2.toString(), true) && documentData["RecordStatus"].toString().equals(RecordStatus.OFFLINE_FINAL.value.toString(), true)) {
                                documentData.put("Status", 1)
                                // Only the first FinEntryInfo entry changes; the optional calls
                                // skip the update when the array or its first element is missing.
                                documentData.optJSONArray("FinEntryInfo")?.optJSONObject(0)?.put("Status", 1)
                            }
                            dataArray.put(documentData)
                        }
                    }
                }
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(e)
        }
        return dataArray
    }

    override fun gatherDataQuery(mode: UploadEntityJob.DataSyncMode, online: Boolean): String {

        // In any mode other than NEW, MODIFIED documents whose Status is not 2 are selected,
        // ignoring the online flag and the DocTypes joins.
        if (mode != UploadEntityJob.DataSyncMode.NEW)
            return "SELECT DocumentId " +
                    " FROM Documents WHERE Status<>2 AND " +
                    " RecordStatus = ${RecordStatus.MODIFIED.value}";

        // The main query
        var query = "SELECT d.DocumentId " +
                " FROM Documents d " +
                "    LEFT JOIN DocTypes dt " +
                "      ON d.DocumentTypeId = dt.DocTypeId " +
                "          AND d.CompanyId = dt.CompanyId " +
                "    LEFT JOIN Documents cd " +
                "       ON d.CancelledDocumentId = cd.DocumentId " +
                "    LEFT JOIN DocTypes cdt " +
                "        ON cd.DocumentTypeId = cdt.DocTypeId " +
                "          AND cd.CompanyId = cdt.CompanyId " +
                " WHERE (d.RecordStatus = ${RecordStatus.OFFLINE_FINAL.value} "

        // Online, NEW documents are added to the OFFLINE_FINAL ones, giving "(d.RecordStatus =
        // <OFFLINE_FINAL> OR d.RecordStatus = <NEW> )"; offline, only OFFLINE_FINAL ones qualify.
        if (online) query += " OR d.RecordStatus = ${RecordStatus.NEW.value} "
        // The parenthesis closes after the optional OR so both status tests stay grouped ahead of
        // the AND.
        query += " ) "

        // A check for DocType EntryKinds (1, 2, 26)
        query += " AND (d.Status = 1 " +
                "      OR (d.Status = 2 AND dt.EntryKind NOT IN (1,2,26)) " +
                "      OR (d.Status = 3 " +
                "          AND (cd.RecordStatus > ${RecordStatus.OFFLINE_FINAL.value} " +
                "           OR cdt.EntryKind NOT IN (1,2,26) ))" +
                ")"

        // Status 1 always passes. Status 2 passes only when the type's EntryKind is outside the
        // list, and Status 3 passes only when the cancelled document is past OFFLINE_FINAL or its
        // type's kind is outside the list. With no DocTypes match, EntryKind is NULL, so NOT IN
        // yields NULL and that branch fails.
        return query
    }

    override fun getKeyFromEntityJSON(entityJSON: JSONObject): String {
        // Throws JSONException when "DocumentId" is absent.
        return entityJSON.getString("DocumentId")
    }

}
