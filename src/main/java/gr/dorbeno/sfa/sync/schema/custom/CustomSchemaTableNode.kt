/*
 * Base for schema nodes that gather their own upload data: subclasses supply the selection query,
 * the row-to-JSON gathering and how to read an entity's key from its JSON.
 */
package gr.dorbeno.sfa.sync.schema.custom

import android.content.Context

import gr.dorbeno.sfa.sync.datacollector.DataFilter
import gr.dorbeno.sfa.sync.schema.SchemaTableNode
import gr.dorbeno.sfa.sync.upload.UploadEntityJob

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes only name, key and isEntity upward, so foreignField, ownField and jsonFieldName stay
 * null.
 */
abstract class CustomSchemaTableNode constructor(tableName: String, tableKey: String, isEntity: Boolean = false) : SchemaTableNode(tableName, tableKey, isEntity = isEntity) {
    abstract fun gatherData(context: Context, mode: UploadEntityJob.DataSyncMode, filter: DataFilter, online: Boolean): JSONArray
    abstract fun gatherDataQuery(mode: UploadEntityJob.DataSyncMode, online: Boolean): String
    @Throws(Exception::class)
    abstract fun getKeyFromEntityJSON(entityJSON: JSONObject): String
}
