/*
 * Reads and writes a DynamicViewSchema as a JSON object with the keys Fields, Name, Uri and
 * ZoomProperties. fromJson walks the object once, matching each key against the options table and
 * handing its value to the adapter for that type, which stores the result in a local. The schema
 * is only built after the closing brace, so all four keys must appear with non-null values. toJson
 * writes the same four keys in that order, using the key names fromJson expects.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DynamicViewSchemaJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DynamicViewSchema>() {
    /**
     * selectName returns the position of the matched key in this list, and that position is the
     * case number in fromJson's when, so reordering these strings means renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Fields", "Name", "Uri",
            "ZoomProperties")

    private val listOfFieldAdapter: JsonAdapter<List<Field>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            Field::class.java), emptySet(), "fields")

    /**
     * One String adapter serves both Name and Uri, since both have the same type and the same rule
     * that they are not null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    private val zoomPropertiesAdapter: JsonAdapter<ZoomProperties> =
            moshi.adapter(ZoomProperties::class.java, emptySet(), "zoomProperties")

    override fun toString(): String = "GeneratedJsonAdapter(DynamicViewSchema)"

    override fun fromJson(reader: JsonReader): DynamicViewSchema {
        var fields: List<Field>? = null
        var name: String? = null
        var uri: String? = null
        var zoomProperties: ZoomProperties? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key present with a JSON null fails here with unexpectedNull, while a key that
                // never appears fails later with missingProperty; a repeated key simply overwrites
                // the earlier value.
                0 -> fields = listOfFieldAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("fields", "Fields", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "Name",
                        reader)
                2 -> uri = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uri", "Uri",
                        reader)
                3 -> zoomProperties = zoomPropertiesAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("zoomProperties", "ZoomProperties", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DynamicViewSchema(
                fields = fields ?: throw Util.missingProperty("fields", "Fields", reader),
                name = name ?: throw Util.missingProperty("name", "Name", reader),
                uri = uri ?: throw Util.missingProperty("uri", "Uri", reader),
                zoomProperties = zoomProperties ?: throw Util.missingProperty("zoomProperties",
                        "ZoomProperties", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DynamicViewSchema?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Fields")
        listOfFieldAdapter.toJson(writer, value.fields)
        writer.name("Name")
        stringAdapter.toJson(writer, value.name)
        writer.name("Uri")
        stringAdapter.toJson(writer, value.uri)
        writer.name("ZoomProperties")
        zoomPropertiesAdapter.toJson(writer, value.zoomProperties)
        writer.endObject()
    }
}
