/*
 * Gathers Contacts rows for upload. gatherDataQuery picks contact ids for a sync mode, gatherData
 * walks those rows and has a DataCollector built on this node assemble one JSONObject per contact,
 * and getKeyFromEntityJSON reads the id back from such an object. Helper, database and cursor are
 * closed by use blocks, and errors are reported instead of thrown.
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

class ContactSchemaTableNode : CustomSchemaTableNode("Contacts", "ContactId", true) {
    @Throws(Exception::class)
    override fun getKeyFromEntityJSON(entityJSON: JSONObject): String {
        // org.json throws a JSONException when ContactId is absent, and the @Throws declaration
        // exposes it to Java callers.
        return entityJSON.getString("ContactId")
    }

    override fun gatherData(context: Context, mode: UploadEntityJob.DataSyncMode, filter: DataFilter, online: Boolean): JSONArray {
        val jsonResult = JSONArray()
        try {
            // Rows are buffered in items and copied into jsonResult only after the loop, so a
            // failure while reading rows is reported and an empty array is returned, not a partial
            // one.
            MainDBHelper(context).use { dbHelper ->
                dbHelper.readableDatabase.use { database ->
                    database.rawQuery(gatherDataQuery(mode, online), null).use { cursor ->
                        val items: ArrayList<JSONObject> = ArrayList<JSONObject>()
                        val collector: DataCollector = DataCollector(this)
                        while (cursor.moveToNext()) {
                            // Column 0 is cont.ContactId, per the query's select list.
                            val entityId = cursor.getString(0)
                            // A SingleRecordFilter keeps only the row whose id equals recordID,
                            // ignoring case; other filter types let every row through.
                            if (filter is SingleRecordFilter) {
                                if (!entityId.equals(filter.recordID, ignoreCase = true)) {
                                    continue  // not this one
                                }
                            }
                            val entity = collector.collectDataForSpecificItem("ContactId", entityId)
                            if (entity != null) {
                                // Do not send an empty relations array
                                val relations = entity.optJSONArray("ContactRelations")
                                if (relations != null && relations.length() == 0) {
                                    entity.remove("ContactRelations")
                                }
                                items.add(entity)
                            }
                        }
                        for (item in items) jsonResult.put(item)
                    }
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }
        return jsonResult
    }

    override fun gatherDataQuery(mode: UploadEntityJob.DataSyncMode, online: Boolean): String {
        val recordStatus: Int
        when (mode) {
            UploadEntityJob.DataSyncMode.NEW -> recordStatus = RecordStatus.NEW.value
            UploadEntityJob.DataSyncMode.MODIFIED -> recordStatus = RecordStatus.MODIFIED.value
        }

        // Selects contacts with the mode's RecordStatus that have no Customers row or whose
        // customer has RecordStatus 7 or 6. DISTINCT collapses the extra rows the joins add, so a
        // contact with three relations yields one row; since every row shares one RecordStatus,
        // the order is in effect by IsParent.
        return "SELECT DISTINCT cont.ContactId, cont.RecordStatus, cont.Name, cont.IsParent " +
                " FROM Contacts cont " +
                "      LEFT JOIN " +
                "      ContactRelations cr ON cont.ContactId = cr.ContactId " +
                "      LEFT JOIN " +
                "      Customers cust ON cust.ContactId = cont.ContactId " +
                "WHERE (cust.CustomerId IS NULL OR " +
                "        cust.RecordStatus = 7 OR " +
                "        cust.RecordStatus = 6) " +
                " AND cont.RecordStatus = " + recordStatus +
                " " +
                " ORDER BY cont.RecordStatus, cont.IsParent"
    }


}
