/*
 * Collects the contact answers that are due for upload and turns each one into JSON.
 * gatherDataQuery picks the ids of answers whose activity has the record status that matches the
 * sync mode. gatherData runs that query and asks a DataCollector for the JSON of each id, adding
 * each result to one array. getKeyFromEntityJSON reads the same id back out of an entity.
 */
package gr.dorbeno.sfa.sync.schema.custom

import android.content.Context
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.sync.datacollector.DataCollector
import gr.dorbeno.sfa.sync.datacollector.DataFilter
import gr.dorbeno.sfa.sync.upload.UploadEntityJob
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import org.json.JSONArray
import org.json.JSONObject

class ContactAnswersSchemaTableNode : CustomSchemaTableNode("ContactAnswers", "ContactAnswerId", true) {
    override fun gatherData(context: Context, mode: UploadEntityJob.DataSyncMode, filter: DataFilter, online: Boolean): JSONArray {
        val jsonArray = JSONArray()
        try {
            MainDBHelper(context).use { dbHelper ->
                val rdb = dbHelper.readableDatabase
                rdb.use {
                    val dataCursor = rdb.rawQuery(gatherDataQuery(mode, online), null)

                    dataCursor.use {
                        val collector = DataCollector(this)
                        while (dataCursor.moveToNext()) {
                            // Column 0 is ca.ContactAnswerId, which is the only column the query
                            // selects.
                            val contactAnswerId = dataCursor.getString(0)

                            val json = collector.collectDataForSpecificItem("ContactAnswerId", contactAnswerId)

                            jsonArray.put(json)
                        }
                    }

                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }

        return jsonArray
    }

    override fun gatherDataQuery(mode: UploadEntityJob.DataSyncMode, online: Boolean): String {
        // Every mode other than NEW maps to MODIFIED.
        val status = if (mode == UploadEntityJob.DataSyncMode.NEW) RecordStatus.NEW else RecordStatus.MODIFIED

        return " SELECT ca.ContactAnswerId " +
                " FROM ContactAnswers ca " +
                " INNER JOIN ActivityResults ar ON ar.ActivityResultId=ca.ResultId " +
                """ INNER JOIN Activities act ON act.ActivityId=ar.ActivityId AND act.RecordStatus=${status.value} """.trimIndent()
    }

    override fun getKeyFromEntityJSON(entityJSON: JSONObject): String {
        return entityJSON.getString("ContactAnswerId")
    }
}
