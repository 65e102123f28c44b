/*
 * Builds the upload payload for customer records on their own. gatherDataQuery chooses customer
 * ids by record status. gatherData runs that query, keeps the rows the filter allows and adds each
 * customer's full data, gathered by a DataCollector over this node, to the result array.
 * getKeyFromEntityJSON reads "CustomerId" straight from these flat objects, whereas the combined
 * customer-and-contact node nests it under "Customer".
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

class CustomerSchemaTableNode : CustomSchemaTableNode("Customers", "CustomerId", true) {

    // Custom powers: single record handling
    override fun gatherData(context:Context,
                            mode: UploadEntityJob.DataSyncMode,
                            filter: DataFilter,
                            online : Boolean): JSONArray {

        val dataArray = JSONArray()

        try {
            MainDBHelper(context).use { dbHelper ->
                dbHelper.readableDatabase.rawQuery(gatherDataQuery(mode, online), null).use { cursor ->
                    val customerDataCollector = DataCollector(this)

                    // The query returns a single column, so index 0 is the customer id.
                    while (cursor.moveToNext()) {
                        val customerId = cursor.getString(0)
                        // Ids are compared ignoring case, and only a SingleRecordFilter skips
                        // rows.
                        if(filter is SingleRecordFilter)
                            if(!customerId.equals(filter.recordID, true))
                                continue
                        // Query and get data for the selected customer
                        val customerData = customerDataCollector.collectDataForSpecificItem("CustomerId", customerId)
                        dataArray.put(customerData)
                    }
                }
            }

        } catch (e: Exception) {
            // Errors are reported and swallowed, so a partial or empty array comes back.
            ErrorReporter.reportError(e)
        }
        return dataArray
    }

    /**
     * The LEFT JOIN keeps customers that have no matching contact row, and the later conditions
     * test the contact's id and status. NEW mode selects NEW customers; any other mode selects
     * MODIFIED ones.
     */
    override fun gatherDataQuery(mode: UploadEntityJob.DataSyncMode, online : Boolean) : String {
        return "SELECT cust.CustomerId FROM Customers cust LEFT JOIN Contacts cont ON cont.ContactId=cust.ContactId " +
                "WHERE cust.RecordStatus=" + (if (mode == UploadEntityJob.DataSyncMode.NEW) RecordStatus.NEW.value else RecordStatus.MODIFIED.value) + " " +
                "and 1=2 AND (cust.ContactId IS NULL OR cont.RecordStatus=7 OR cont.RecordStatus IS NULL) "
    }

    override fun getKeyFromEntityJSON(entityJSON: JSONObject): String {
        // getString throws JSONException when the key is absent.
        return entityJSON.getString("CustomerId")
    }
}
