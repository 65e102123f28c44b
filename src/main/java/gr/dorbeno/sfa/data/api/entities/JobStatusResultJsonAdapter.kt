/*
 * Moshi adapter that turns a JSON object into JobStatusResult and back. fromJson walks the
 * object's keys once, matches each against a fixed name table and stores the value in a nullable
 * local. After the object ends, every required local is checked and the result is built. toJson
 * writes all eight fields in a fixed order, whatever order they arrived in. The three value
 * adapters come from the Moshi instance passed in and are reused for every call.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JobStatusResultJsonAdapter(
    moshi: Moshi
) : JsonAdapter<JobStatusResult>() {

    /**
     * Each name's position here is the index selectName returns, and the when branches in fromJson
     * rely on it: reordering this list without them would store values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("JobID", "EntityName",
            "EntityID", "Status", "StatusName", "StatusText", "StatusDate", "CreatedDate")

    /**
     * Shared by JobID and Status.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "jobID")

    /**
     * Shared by the five required string fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "entityName")

    /**
     * Used only for EntityID, the one field allowed to be JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "entityID")

    override fun toString(): String = "GeneratedJsonAdapter(${"JobStatusResult"})"

    override fun fromJson(reader: JsonReader): JobStatusResult? {
        // Locals start null so that, after the loop, null means the key never appeared.
        var jobID: Int? = null
        var entityName: String? = null
        var entityID: String? = null
        var status: Int? = null
        var statusName: String? = null
        var statusText: String? = null
        var statusDate: String? = null
        var createdDate: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For example, {"JobID":7,"Foo":1,...} stores 7 through branch 0 and skips Foo through
            // branch -1, and a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> jobID = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jobID",
                        "JobID", reader)
                1 -> entityName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "entityName", "EntityName", reader)
                // No null check here: an explicit null and an absent key both leave entityID null.
                2 -> entityID = nullableStringAdapter.fromJson(reader)
                3 -> status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "Status", reader)
                4 -> statusName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "statusName", "StatusName", reader)
                5 -> statusText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "statusText", "StatusText", reader)
                6 -> statusDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "statusDate", "StatusDate", reader)
                7 -> createdDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "createdDate", "CreatedDate", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing required keys throw through missingProperty, while keys that were present but
        // null already threw unexpectedNull inside the loop.
        return JobStatusResult(
            jobID = jobID ?: throw Util.missingProperty("jobID", "JobID", reader),
            entityName = entityName ?: throw Util.missingProperty("entityName", "EntityName",
                    reader),
            entityID = entityID,
            status = status ?: throw Util.missingProperty("status", "Status", reader),
            statusName = statusName ?: throw Util.missingProperty("statusName",
                    "StatusName", reader),
            statusText = statusText ?: throw Util.missingProperty("statusText",
                    "StatusText", reader),
            statusDate = statusDate ?: throw Util.missingProperty("statusDate",
                    "StatusDate", reader),
            createdDate = createdDate ?: throw Util.missingProperty("createdDate",
                    "CreatedDate", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: JobStatusResult?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("JobID")
        intAdapter.toJson(writer, value.jobID)
        writer.name("EntityName")
        stringAdapter.toJson(writer, value.entityName)
        writer.name("EntityID")
        // EntityID is written even when null, and whether that null appears in the output depends
        // on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.entityID)
        writer.name("Status")
        intAdapter.toJson(writer, value.status)
        writer.name("StatusName")
        stringAdapter.toJson(writer, value.statusName)
        writer.name("StatusText")
        stringAdapter.toJson(writer, value.statusText)
        writer.name("StatusDate")
        stringAdapter.toJson(writer, value.statusDate)
        writer.name("CreatedDate")
        stringAdapter.toJson(writer, value.createdDate)
        writer.endObject()
    }
}
