/*
 * Collects FinDocuments rows for sync. gatherData runs the query that gatherDataQuery picks for
 * the mode and reads each returned id. It can narrow the ids to one record, then turns each id
 * into a JSON object through a DataCollector built on this node. getKeyFromEntityJSON reads that
 * same FinDocumentId back from such an object.
 */
package gr.dorbeno.sfa.sync.schema.custom

import android.content.Context
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.sync.datacollector.DataCollector
import gr.dorbeno.sfa.sync.datacollector.DataFilter
import gr.dorbeno.sfa.sync.datacollector.SingleRecordFilter
import gr.dorbeno.sfa.sync.upload.UploadEntityJob.DataSyncMode
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.log.LogCat
import kotlin.io.use
import kotlin.use
import org.json.JSONArray
import org.json.JSONObject

class FinDocumentsTableNode : CustomSchemaTableNode("FinDocuments", "FinDocumentId", true) {

    override fun gatherData(context: Context, mode: DataSyncMode, filter: DataFilter, online: Boolean): JSONArray {
        val result = JSONArray()

        try {
            MainDBHelper(context).use { mainDbHelper ->

                mainDbHelper.readableDatabase.use { mainDatabase ->
                    val query = gatherDataQuery(mode, online)
                    LogCat.log { query }

                    mainDatabase.rawQuery(query, null).use { cursor ->
                        val finDocumentsCollector = DataCollector(this)

                        while (cursor.moveToNext()) {
                            val finDocumentId = cursor.getString(0)

                            // A SingleRecordFilter keeps only the id equal to recordID, ignoring
                            // case; this is checked row by row here, not in SQL.
                            if (filter is SingleRecordFilter && !finDocumentId.equals(filter.recordID, true)) continue

                            val json = finDocumentsCollector.collectDataForSpecificItem("FinDocumentId", finDocumentId, "Status")

                            result.put(json)
                        }
                    }
                }
            }

        } catch (t: Throwable) {
            // A failure is reported, not thrown, and the objects already added are still returned,
            // so the array may be partial.
            ErrorReporter.reportError(t)
        }

        return result
    }

    @Throws(Exception::class)
    override fun getKeyFromEntityJSON(entityJSON: JSONObject): String {
        return entityJSON.getString("FinDocumentId")
    }

    override fun gatherDataQuery(mode: DataSyncMode, online: Boolean): String {
        // NEW selects RecordStatus 2 and any other mode selects RecordStatus 1; both skip ids
        // already used in Documents. The IS NOT NULL guard is needed because NOT IN against a list
        // holding NULL matches no row.
        return if (mode == DataSyncMode.NEW) {
            "Select fd.FinDocumentId from FinDocuments fd " +
            " INNER JOIN FinDocTypes fdt on fdt.FinDocTypeId = fd.FinDocumentTypeId AND fdt.CompanyId = fd.CompanyId " +
            " where fd.RecordStatus == 2 AND fd.FinDocumentId NOT IN (SELECT FinDocumentId FROM Documents WHERE FinDocumentId IS NOT NULL) "
        } else {
            "Select fd.FinDocumentId from FinDocuments fd " +
             " INNER JOIN FinDocTypes fdt on fdt.FinDocTypeId = fd.FinDocumentTypeId AND fdt.CompanyId = fd.CompanyId " +
            " where fd.RecordStatus == 1 AND fd.FinDocumentId NOT IN (SELECT FinDocumentId FROM Documents WHERE FinDocumentId IS NOT NULL) "
        }
    }


}
