/*
 * Converts IndexInfo to and from JSON with Moshi, using separate adapters for the name string, the
 * IsUnique flag and the Columns list of strings. Reading matches keys by their index in the
 * options table, skips unknown ones, and requires Name and Columns once the object ends, while
 * IsUnique stays false when its key is absent. Any of the three keys given as an explicit JSON
 * null fails immediately. Writing always emits all three keys in a fixed order and rejects a null
 * value.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class IndexInfoJsonAdapter(moshi: Moshi) : JsonAdapter<IndexInfo>() {

    /**
     * Positions here must match the when branch numbers in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Name",
            "IsUnique",
            "Columns")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java
            , emptySet(), "name")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java
            , emptySet(), "isUnique")
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(
            List::class.java, String::class.java), emptySet(), "columns")

    override fun fromJson(reader: JsonReader): IndexInfo {
        var name: String? = null
        // Starts at false to mirror the constructor default, so an object without IsUnique still
        // builds, though a JSON null under that key is still an error.
        var isUnique = false
        var columns: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("name",
                        "Name", reader)
                1 -> isUnique = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("isUnique",
                        "IsUnique", reader)
                2 -> columns = listOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("columns",
                        "Columns", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example {"Name":"a","Columns":[]} yields IndexInfo("a", false, []), while dropping
        // Columns makes this line throw.
        return IndexInfo(name ?: throw Util.missingProperty("name", "Name", reader), isUnique,
                columns ?: throw Util.missingProperty("columns", "Columns", reader))
    }

    override fun toJson(writer: JsonWriter, value: IndexInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Name")
        stringAdapter.toJson(writer, value.name)
        writer.name("IsUnique")
        booleanAdapter.toJson(writer, value.isUnique)
        writer.name("Columns")
        listOfStringAdapter.toJson(writer, value.columns)
        writer.endObject()
    }

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("IndexInfo").append(')')
    }
}
