/*
 * Reads and writes ViewInfo as a JSON object whose keys DbViewName and Select must both hold
 * non-null strings. Reading matches each key against a fixed option list, collects both values,
 * and builds ViewInfo only once the object ends; writing emits both keys in that order.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ViewInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ViewInfo>() {
    /**
     * selectName returns the index of a name in this list, so 0 means DbViewName and 1 means
     * Select; reordering it would break the when below.
     */
    private val options = JsonReader.Options.of("DbViewName", "Select")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")

    override fun toString(): String = "GeneratedJsonAdapter(" + "ViewInfo" + ")"

    override fun fromJson(reader: JsonReader): ViewInfo {
        var name: String? = null
        var select: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here at once, while an absent key fails only after
                // the whole object is read.
                0 -> name =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "name",
                        "DbViewName",
                        reader
                    )
                1 -> select =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "select",
                        "Select",
                        reader
                    )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared throws here; a repeated key keeps its last value.
        return ViewInfo(
            name = name ?: throw Util.missingProperty("name", "DbViewName", reader),
            select = select ?: throw Util.missingProperty("select", "Select", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ViewInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("DbViewName")
        stringAdapter.toJson(writer, value.name)
        writer.name("Select")
        stringAdapter.toJson(writer, value.select)
        writer.endObject()
    }
}
