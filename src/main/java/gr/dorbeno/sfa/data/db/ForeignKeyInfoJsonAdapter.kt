/*
 * Converts ForeignKeyInfo to and from JSON with Moshi, reading and writing the four capitalised
 * keys through one shared String adapter. Reading walks the object once, matches each key by its
 * index in a prebuilt options table, skips unknown keys, and builds the object only after the
 * closing brace. A key given as an explicit JSON null fails at once, while a key never seen fails
 * at construction, so the two cases give different errors. Writing emits the keys in a fixed order
 * and rejects a null value unless the adapter is wrapped with nullSafe.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ForeignKeyInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ForeignKeyInfo>() {

    /**
     * Order matters: selectName returns the position in this list, and the when branches in
     * fromJson map those positions to fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Name",
            "Field",
            "Reference",
            "ReferenceField")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java
            , emptySet(), "name")

    override fun fromJson(reader: JsonReader): ForeignKeyInfo {
        var name: String? = null
        var field: String? = null
        var reference: String? = null
        var referenceField: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("name",
                        "Name", reader)
                1 -> field = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("field",
                        "Field", reader)
                2 -> reference = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("reference",
                        "Reference", reader)
                3 -> referenceField = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("referenceField",
                        "ReferenceField", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be skipped so the reader stays positioned
                    // at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked only here, after the whole object has been read, so the input
        // may list its keys in any order.
        return ForeignKeyInfo(name ?: throw Util.missingProperty("name", "Name",
                reader), field ?: throw Util.missingProperty("field", "Field", reader), reference
                ?: throw Util.missingProperty("reference", "Reference", reader),
                referenceField ?: throw Util.missingProperty("referenceField", "ReferenceField",
                        reader))
    }

    override fun toJson(writer: JsonWriter, value: ForeignKeyInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Name")
        stringAdapter.toJson(writer, value.name)
        writer.name("Field")
        stringAdapter.toJson(writer, value.field)
        writer.name("Reference")
        stringAdapter.toJson(writer, value.reference)
        writer.name("ReferenceField")
        stringAdapter.toJson(writer, value.referenceField)
        writer.endObject()
    }

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ForeignKeyInfo").append(')')
    }
}
