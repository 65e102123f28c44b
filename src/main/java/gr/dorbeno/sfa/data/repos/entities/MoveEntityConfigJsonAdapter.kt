/*
 * Reads and writes MoveEntityConfig as a JSON object with the keys name, condition and children.
 * Each field goes through an adapter taken from the Moshi instance at construction. fromJson
 * gathers the values in locals while walking the object, then builds the config, and toJson writes
 * all three keys in a fixed order.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
class MoveEntityConfigJsonAdapter(moshi: Moshi) : JsonAdapter<MoveEntityConfig>() {

    /**
     * The key order here fixes the indices selectName returns: 0 for name, 1 for condition, 2 for
     * children, and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "condition", "children")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "name")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "condition")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter<List<String>?>(
        Types.newParameterizedType(
            MutableList::class.java,
            String::class.java
        ), emptySet(), "children"
    )

    override fun toString(): String {
        return "GeneratedJsonAdapter(MoveEntityConfig)"
    }

    override fun fromJson(reader: JsonReader): MoveEntityConfig {

        var name: String? = null
        var condition: String? = null
        var children: List<String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for name fails at once because the field is non-nullable, while
                // condition and children accept null.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name",
                    "name",
                    reader
                )
                1 -> condition = nullableStringAdapter.fromJson(reader)
                2 -> children = nullableListOfStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the unknown key's whole value, nested objects or arrays
                    // included, so the loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // If name never appeared, this fails with a missing-property error; a repeated key keeps
        // its last value because each match overwrites the local.
        return MoveEntityConfig(
            name ?: throw Util.missingProperty("name", "name", reader),
            condition,
            children
        )
    }


    override fun toJson(writer: JsonWriter, value: MoveEntityConfig?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("condition")
        nullableStringAdapter.toJson(writer, value.condition)
        writer.name("children")
        nullableListOfStringAdapter.toJson(writer, value.children)
        writer.endObject()
    }


}
