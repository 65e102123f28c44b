/*
 * Reads and writes SyncUploadFormatConfig as a JSON object, handing each value to a type-specific
 * adapter that Moshi supplies when this adapter is constructed. fromJson matches keys against a
 * fixed option table and collects values into nullable locals. It builds the object only after the
 * closing brace, once the required fields have been checked. toJson writes all six keys in table
 * order. Children pass through the list adapter, which hands each element back to a
 * SyncUploadFormatConfig adapter, so configs can nest to any depth.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncUploadFormatConfigJsonAdapter(moshi: Moshi) : JsonAdapter<SyncUploadFormatConfig>() {
    /**
     * Each key's position in this list is the index that selectName returns, so the when branches
     * in fromJson depend on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "query", "childKey", "addEmpty",
        "forceSingle", "children")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "childKey")
    /**
     * javaObjectType gives the boxed Boolean, so a JSON null or an absent key leaves the value
     * null instead of failing.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "addEmpty")
    private val nullableListOfSyncUploadFormatConfigAdapter:
            JsonAdapter<List<SyncUploadFormatConfig>?> = moshi.adapter(
        Types.newParameterizedType(MutableList::class.java, SyncUploadFormatConfig::class.java),
        emptySet(), "children")

    /**
     * A capacity of 44 is the exact length of the result: 21 characters of prefix, 22 of the type
     * name and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("SyncUploadFormatConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): SyncUploadFormatConfig {
        var name: String? = null
        var query: String? = null
        var childKey: String? = null
        var addEmpty: Boolean? = null
        var forceSingle: Boolean? = null
        var children: List<SyncUploadFormatConfig>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for name or query throws here, while a key that never
                // appears is caught later by missingProperty. A repeated key overwrites the
                // earlier value.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> query = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("query", "query", reader)
                2 -> childKey = nullableStringAdapter.fromJson(reader)
                3 -> addEmpty = nullableBooleanAdapter.fromJson(reader)
                4 -> forceSingle = nullableBooleanAdapter.fromJson(reader)
                5 -> children = nullableListOfSyncUploadFormatConfigAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SyncUploadFormatConfig(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            query = query ?: throw Util.missingProperty("query", "query", reader),
            childKey = childKey,
            addEmpty = addEmpty,
            forceSingle = forceSingle,
            children = children
        )
    }

    override fun toJson(writer: JsonWriter, value: SyncUploadFormatConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("query")
        stringAdapter.toJson(writer, value.query)
        writer.name("childKey")
        nullableStringAdapter.toJson(writer, value.childKey)
        writer.name("addEmpty")
        nullableBooleanAdapter.toJson(writer, value.addEmpty)
        writer.name("forceSingle")
        nullableBooleanAdapter.toJson(writer, value.forceSingle)
        writer.name("children")
        nullableListOfSyncUploadFormatConfigAdapter.toJson(writer, value.children)
        writer.endObject()
    }
}
