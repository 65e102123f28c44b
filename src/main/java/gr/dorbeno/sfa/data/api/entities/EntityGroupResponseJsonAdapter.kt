/*
 * Converts a JSON object with a required "Name" string and a required "Entities" array to and from
 * EntityGroupResponse. fromJson collects both members in any order and builds the object only
 * after the closing brace. Each array element goes to the EntityGroupEntitiesResponse adapter that
 * Moshi supplies.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class EntityGroupResponseJsonAdapter(moshi: Moshi) : JsonAdapter<EntityGroupResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("Name", "Entities")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "name")
    /**
     * Types.newParameterizedType builds List<EntityGroupEntitiesResponse>, so Moshi returns a list
     * adapter that passes each element to the element adapter.
     */
    private val listOfEntityGroupEntitiesResponseAdapter: JsonAdapter<List<EntityGroupEntitiesResponse>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                    EntityGroupEntitiesResponse::class.java), emptySet(), "entities")

    /**
     * 41 is 21 prefix characters, plus 19 for the class name, plus one closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("EntityGroupResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): EntityGroupResponse {
        var name: String? = null
        var entities: List<EntityGroupEntitiesResponse>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "Name", reader)
                // An empty array is accepted; only a JSON null or a malformed element fails.
                1 -> entities = listOfEntityGroupEntitiesResponseAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("entities", "Entities", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both checks run after endObject, so either member may come first in the input; if both
        // are absent, the error for "name" is raised first.
        return EntityGroupResponse(
                name = name ?: throw Util.missingProperty("name", "Name", reader),
                entities = entities ?: throw Util.missingProperty("entities", "Entities", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: EntityGroupResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Name")
        stringAdapter.toJson(writer, value.name)
        writer.name("Entities")
        // Members are always written in the fixed order Name, then Entities.
        listOfEntityGroupEntitiesResponseAdapter.toJson(writer, value.entities)
        writer.endObject()
    }
}
