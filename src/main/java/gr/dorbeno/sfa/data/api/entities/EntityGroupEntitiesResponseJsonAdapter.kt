/*
 * Converts a JSON object with one required string member "Name" to and from
 * EntityGroupEntitiesResponse, using one shared String adapter for both directions.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EntityGroupEntitiesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<EntityGroupEntitiesResponse>() {
    /**
     * selectName yields 0 for "Name" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Name")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * The capacity 49 is the exact result length: 21 prefix characters, 27 for the class name and
     * one parenthesis.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("EntityGroupEntitiesResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): EntityGroupEntitiesResponse {
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws at once, and a repeated "Name" keeps the later value.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "Name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well keeps the reader aligned on the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return EntityGroupEntitiesResponse(
                name = name ?: throw Util.missingProperty("name", "Name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: EntityGroupEntitiesResponse?) {
        if (value == null) {
            // Callers that need null output must wrap this adapter with nullSafe().
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Name")
        stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }
}
