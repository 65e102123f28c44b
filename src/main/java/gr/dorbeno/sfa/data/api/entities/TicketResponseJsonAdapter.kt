/*
 * Converts a ticket JSON object to and from TicketResponse with Moshi's streaming reader and
 * writer. fromJson collects each known key into a local variable, skips unknown keys and builds
 * the object after the closing brace, so required fields are checked only once the whole object
 * has been read. toJson writes all nine keys back in one fixed order through the same adapters.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Auto-generated JSON adapter for [TicketResponse]. Always writes `JobID` and reads it optional.
 */
class TicketResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TicketResponse>() {
    /**
     * Each name's position here is the index matched in fromJson's when, so reordering or
     * inserting names means renumbering those branches.
     */
    private val options = JsonReader.Options.of(
        "JobID", "EntityName", "EntityID", "Status", "Data", "StatusName", "StatusDate", "CreatedDate",
        "StatusText"
    )!!

    /**
     * The last argument only labels the property; each adapter is shared by every field of its
     * type, so stringAdapter also reads StatusName.
     */
    private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "jobID")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "entityName")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "entityID")
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "status")

    override fun toString(): String = "GeneratedJsonAdapter(TicketResponse)"

    /**
     * A key that appears twice keeps its last value, since each branch just reassigns its local.
     */
    override fun fromJson(reader: JsonReader): TicketResponse {
        var jobID: Int? = null
        var entityName: String? = null
        var entityID: String? = null
        var status: Int? = null
        var data: String? = null
        var statusName: String? = null
        var statusDate: String? = null
        var createdDate: String? = null
        var statusText: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> jobID = nullableIntAdapter.fromJson(reader)
                1 -> {
                    // EntityName, Status and StatusName are required: an explicit null fails here
                    // with unexpectedNull, while a missing key fails later with missingProperty.
                    entityName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("entityName",
                        "EntityName", reader)
                }
                2 -> entityID = nullableStringAdapter.fromJson(reader)
                3 -> status = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "Status", reader)
                4 -> data = nullableStringAdapter.fromJson(reader)
                5 -> {
                    statusName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("statusName",
                        "StatusName", reader)
                }
                6 -> statusDate = nullableStringAdapter.fromJson(reader)
                7 -> createdDate = nullableStringAdapter.fromJson(reader)
                8 -> statusText = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // selectName gives -1 for a name not in options; skipping both the name and
                    // its whole value leaves the reader on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example {"EntityName":"A","Status":1,"StatusName":"Open","X":5} yields a ticket with
        // every optional field null and X dropped; without Status it throws here.
        return TicketResponse(
            jobID = jobID,
            entityName = entityName ?: throw Util.missingProperty("entityName", "EntityName", reader),
            entityID = entityID,
            status = status ?: throw Util.missingProperty("status", "Status", reader),
            data = data,
            statusName = statusName ?: throw Util.missingProperty("statusName", "StatusName", reader),
            statusDate = statusDate,
            createdDate = createdDate,
            statusText = statusText
        )
    }

    override fun toJson(writer: JsonWriter, value: TicketResponse?) {
        // A null ticket is refused rather than written as JSON null; nullSafe() adds that.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("JobID")
        nullableIntAdapter.toJson(writer, value.jobID)
        writer.name("EntityName")
        stringAdapter.toJson(writer, value.entityName)
        writer.name("EntityID")
        nullableStringAdapter.toJson(writer, value.entityID)
        writer.name("Status")
        intAdapter.toJson(writer, value.status)
        writer.name("Data")
        nullableStringAdapter.toJson(writer, value.data)
        writer.name("StatusName")
        stringAdapter.toJson(writer, value.statusName)
        writer.name("StatusDate")
        nullableStringAdapter.toJson(writer, value.statusDate)
        writer.name("CreatedDate")
        nullableStringAdapter.toJson(writer, value.createdDate)
        writer.name("StatusText")
        nullableStringAdapter.toJson(writer, value.statusText)
        writer.endObject()
    }
}
