/*
 * Builds the upload payload for customers paired with their contacts. gatherDataQuery picks
 * customer and contact id pairs by the customer's record status. gatherData walks those pairs,
 * asks one DataCollector per entity for each record's full data and wraps the two under "Customer"
 * and "Contact" keys. getKeyFromEntityJSON reads the customer id back out of that wrapped shape,
 * so it depends on the layout gatherData builds.
 */
package gr.dorbeno.sfa.sync.schema.custom

import android.content.Context
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.sync.datacollector.DataCollector
import gr.dorbeno.sfa.sync.datacollector.DataFilter
import gr.dorbeno.sfa.sync.datacollector.SingleRecordFilter
import gr.dorbeno.sfa.sync.schema.SchemaTableNode
import gr.dorbeno.sfa.sync.upload.UploadEntityJob
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import org.json.JSONArray
import org.json.JSONObject

class CustomerContactSchemaTableNode(
    private val mCustomersEntity: SchemaTableNode,
    private val mContactsEntity: SchemaTableNode)
: CustomSchemaTableNode("CustomerWithContact", "CustomerId") {

    override fun gatherData(
        context: Context,
        mode: UploadEntityJob.DataSyncMode,
        filter: DataFilter,
        online: Boolean
    ): JSONArray {
        val dataArray = JSONArray()

        try {
            // use closes the helper and the cursor even when a row throws partway through.
            MainDBHelper(context).use { dbHelper ->
                dbHelper.readableDatabase.rawQuery(gatherDataQuery(mode, online), null).use { cursor ->
                    val customerDataCollector = DataCollector(mCustomersEntity)
                    val contactDataCollector = DataCollector(mContactsEntity)

                    while (cursor.moveToNext()) {
                        // Column indexes follow the SELECT order: 0 is the customer id and 1 is
                        // the contact id.
                        val customerId = cursor.getString(0)
                        val contactId = cursor.getString(1)
                        // Only a SingleRecordFilter narrows the rows, and the match ignores case,
                        // so "ab12" matches "AB12"; every other filter keeps all pairs.
                        if (filter is SingleRecordFilter)
                            if (!customerId.equals(filter.recordID, true))
                                continue

                        // Query and get all data for the customer
                        val customerData = customerDataCollector.collectDataForSpecificItem("CustomerId", customerId)
                        // Query and get all data for the contact
                        val contactData = contactDataCollector.collectDataForSpecificItem("ContactId", contactId)

                        // And add everything to a single JSONObject
                        val customerWithContact = JSONObject()
                        customerWithContact.put("Customer", customerData)
                        customerWithContact.put("Contact", contactData)

                        dataArray.put(customerWithContact)
                    }
                }
            }

        } catch (e: Exception) {
            // A failure is reported, not rethrown, so the caller receives whatever pairs were
            // added before it, possibly an empty array.
            ErrorReporter.reportError(e)
        }
        return dataArray
    }

    // use this query to get everything needed (Customers and Contacts)
    override fun gatherDataQuery(mode: UploadEntityJob.DataSyncMode, online : Boolean) : String {
        // Any mode other than NEW maps to MODIFIED. The INNER JOIN drops customers whose ContactId
        // has no Contacts row.
        val rs = if(mode == UploadEntityJob.DataSyncMode.NEW) RecordStatus.NEW else RecordStatus.MODIFIED
        // The contact's RecordStatus condition is commented out in the SQL
        return "SELECT cust.CustomerId, cont.ContactId FROM Customers cust INNER JOIN Contacts cont ON cont.ContactId=cust.ContactId WHERE cust.RecordStatus=${rs.value} --AND cont.RecordStatus=${rs.value}"
    }

    override fun getKeyFromEntityJSON(entityJSON: JSONObject): String {
        // Both get and the cast throw when "Customer" is missing or is not an object.
        val cust = entityJSON.get("Customer") as JSONObject
        return cust.getString("CustomerId")
    }


}
