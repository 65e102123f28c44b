package gr.dorbeno.sfa.sync.upload

import android.content.Context

import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.sync.datacollector.DataCollector
import gr.dorbeno.sfa.sync.datacollector.DataFilter
import gr.dorbeno.sfa.sync.schema.SchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.CustomSchemaTableNode
import gr.dorbeno.sfa.sync.ui.SyncJob
import gr.dorbeno.sfa.data.repos.entities.DataEntity
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.log.LogCat

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Represents a sync upload job for a specific entity
 * gathering, formatting and sending the data
 */
class UploadEntityJob(val schema: SchemaTableNode, private var mode: DataSyncMode,
                      val dm: DataRepository, listener: SyncJob.JobProcessListener) : SyncJob(listener) {


    private var postedData: JSONObject? = null
    var jobResult: String? = null
        private set
    /**
     * Stored by sendData so that retry can resend without a new context, and passed to the result
     * processor after a successful upload.
     */
    private var mContext: Context? = null

    /**
     * Null until gatherData runs; dataSummary, dataEntities, containsData and the upload payload
     * all read from it.
     */
    var data: JSONArray? = null
        private set

    enum class DataSyncMode {
        NEW, MODIFIED
    }

    override val name: String get() = schema.tableName

    /**
     * Null when there are no rows; for example, 3 rows in NEW mode for a table named X give "3 New
     * X".
     */
    val dataSummary: String?
        get() = if (data == null || data!!.length() == 0) null else {
            "${data!!.length()} ${if (mode == DataSyncMode.NEW) "New" else "Modified"} ${schema.tableName}"
        }

    val dataEntities: List<DataEntity>
        get() {
            val out = ArrayList<DataEntity>()
            // Rows are read in order until one throws, such as on null data or a row missing its
            // key field.
            tryIgnored {
                for (j in 0 until data!!.length()) {
                    val entityData = data!!.getJSONObject(j)
                    // Rows for this table hold their key inside a nested "Customer" object rather
                    // than at the top level.
                    if (schema.tableName == "CustomerWithContact") {
                        out.add(DataEntity(schema.tableName, entityData.getJSONObject("Customer").getString(schema.tableKey)))
                    } else {
                        out.add(DataEntity(schema.tableName, entityData.getString(schema.tableKey)))
                    }
                }
            }
            return out
        }

    /**
     * Compares the serialized text, so an empty array counts as having no data.
     */
    fun containsData(): Boolean = data != null && data.toString() != "[]"

    /**
     * Returns as soon as the coroutine is launched; the outcome is reported only through
     * postStatus.
     */
    fun sendData(context: Context) {
        mContext = context
        sendDataToServer()
    }

    private fun sendDataToServer() {
        GlobalScope.launch(Dispatchers.IO) {
            try {

                // a non-null result from the token refresh stops the upload
                if (dm.refreshToken() != null) { postStatus("Error", 100, SyncJob.Status.Error); return@launch }


                val galaxyData = createGalaxyData()
                postedData = galaxyData
                // A null payload means data was never gathered or a row could not be built; the
                // catch below turns it into an Error status.
                if (galaxyData == null) throw Exception(Localization.translate("Δεν ήταν δυνατή η συλλογή δεδομένων"))
                postStatus("Connecting...", 0)

                LogCat.log { "sending" }
                val res = dm.sendEntity(schema.tableName.toLower(), galaxyData)
                // A failed response throws here, which skips result processing and ends in the
                // Error status.
                val resp = res.getOrThrow
                postStatus("Updating...", 80)

                // When no processor matches this job, nothing is processed and the job still
                // reports "Done".
                val resultProcessor = ResultProcessorFactory.getProcessor(this@UploadEntityJob)
                resultProcessor?.processResult(mContext, resp)

                postStatus("Done", 100)
            } catch (t: Throwable) {
                // Any failure, including one from the result processor, ends the job at 100 with
                // the Error status and the message.
                postStatus("Error - ${t.message}", 100, SyncJob.Status.Error)
            }



        }
    }

    /**
     * Builds {"Jobs":[...]} with one entry per row, holding EntityID, EntityName, Action and the
     * row itself as SourceData; for example, 2 rows in MODIFIED mode give 2 jobs with Action
     * "Update". Any exception returns null.
     */
    private fun createGalaxyData(): JSONObject? {
        try {
            val galaxy = JSONObject()
            val jobs = JSONArray()
            if (data != null) {
                for (i in 0 until data!!.length()) {
                    val jsonObject = data!!.getJSONObject(i)
                    val job = JSONObject()
                    // Custom schemas extract the key themselves; other schemas read the tableKey
                    // field as a string.
                    if (schema is CustomSchemaTableNode) {
                        job.put("EntityID", schema.getKeyFromEntityJSON(jsonObject))
                    } else {
                        job.put("EntityID", jsonObject.getString(schema.tableKey))
                    }

                    job.put("EntityName", schema.tableName)
                    if (mode == DataSyncMode.NEW) job.put("Action", "Insert")
                    else job.put("Action", "Update")
                    job.put("SourceData", jsonObject)
                    jobs.put(job)
                }
                galaxy.put("Jobs", jobs)
                return galaxy
            }
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Must run before sendData; otherwise data stays null and the upload reports an error.
     */
    fun gatherData(context: Context, filter: DataFilter) {
        LogCat.log { schema.tableName }
        if (schema is CustomSchemaTableNode) {
            data = schema.gatherData(context, mode, filter, false)

        } else {
            val collector = DataCollector(schema)
            if (mode == DataSyncMode.NEW) {
                data = collector.collectNewData(filter)
            } else if (mode == DataSyncMode.MODIFIED) {
                data = collector.collectModifiedData(filter)
            }

        }
    }


    /**
     * Does nothing unless sendData has stored a context before.
     */
    fun retry() {
        if (mContext != null) sendData(mContext!!)
    }

}
