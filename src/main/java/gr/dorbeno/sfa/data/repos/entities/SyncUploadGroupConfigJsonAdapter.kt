/*
 * Converts SyncUploadGroupConfig to and from JSON by gathering values into nullable locals while
 * keys are matched, then checking them once the object is closed. Seven of the eight properties
 * are required, and statusTable alone may be null or absent. The format property goes to Moshi's
 * adapter for SyncUploadFormatConfig, so a group's nested format tree is parsed in the same pass.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncUploadGroupConfigJsonAdapter(moshi: Moshi) : JsonAdapter<SyncUploadGroupConfig>() {
    /**
     * Index order here must match the when branches in fromJson, so adding a key means updating
     * both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("entity", "name", "query", "description", "key",
        "statusTable", "format", "onSuccessQueries")
    /**
     * This one adapter is shared by all five required string properties, entity through key.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "entity")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "statusTable")
    private val syncUploadFormatConfigAdapter: JsonAdapter<SyncUploadFormatConfig> =
        moshi.adapter(SyncUploadFormatConfig::class.java, emptySet(), "format")
    /**
     * This list adapter is non-nullable, so fromJson rejects a JSON null for onSuccessQueries
     * instead of keeping null.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(MutableList::class.java, String::class.java), emptySet(),
        "onSuccessQueries")

    /**
     * 43 is the exact length of the result: 21 for the prefix, 21 for the type name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("SyncUploadGroupConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): SyncUploadGroupConfig {
        var entity: String? = null
        var name: String? = null
        var query: String? = null
        var description: String? = null
        var key: String? = null
        var statusTable: String? = null
        var format: SyncUploadFormatConfig? = null
        var onSuccessQueries: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key that is not in options, and that key falls into
            // the skip branch, so extra JSON fields are ignored.
            when (reader.selectName(options)) {
                0 -> entity = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("entity",
                    "entity", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                    reader)
                2 -> query = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("query", "query",
                    reader)
                3 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
                    "description", reader)
                4 -> key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key",
                    reader)
                5 -> statusTable = nullableStringAdapter.fromJson(reader)
                // A null format value throws at once, before the rest of the object is read.
                6 -> format = syncUploadFormatConfigAdapter.fromJson(reader) ?: throw Util.unexpectedNull("format",
                    "format", reader)
                7 -> onSuccessQueries = listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("onSuccessQueries", "onSuccessQueries", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any required property still null here never appeared in the JSON; for example, an
        // otherwise valid object without key throws missingProperty for key.
        return SyncUploadGroupConfig(
            entity = entity ?: throw Util.missingProperty("entity", "entity", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            query = query ?: throw Util.missingProperty("query", "query", reader),
            description = description ?: throw Util.missingProperty("description", "description", reader),
            key = key ?: throw Util.missingProperty("key", "key", reader),
            statusTable = statusTable,
            format = format ?: throw Util.missingProperty("format", "format", reader),
            onSuccessQueries = onSuccessQueries ?: throw Util.missingProperty("onSuccessQueries",
                "onSuccessQueries", reader)
        )
    }

    /**
     * Writes all eight keys in a fixed order. A null statusTable goes through the nullable
     * adapter, so whether it appears depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: SyncUploadGroupConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("entity")
        stringAdapter.toJson(writer, value.entity)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("query")
        stringAdapter.toJson(writer, value.query)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("key")
        stringAdapter.toJson(writer, value.key)
        writer.name("statusTable")
        nullableStringAdapter.toJson(writer, value.statusTable)
        writer.name("format")
        syncUploadFormatConfigAdapter.toJson(writer, value.format)
        writer.name("onSuccessQueries")
        listOfStringAdapter.toJson(writer, value.onSuccessQueries)
        writer.endObject()
    }
}
