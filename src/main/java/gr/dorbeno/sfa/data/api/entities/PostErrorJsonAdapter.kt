/*
 * Reads and writes PostError as a JSON object whose only known key, ResponseStatus, holds a
 * PostResponse handled by the adapter Moshi supplies for that type.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PostErrorJsonAdapter(moshi: Moshi) : JsonAdapter<PostError>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ResponseStatus")

    private val nullablePostResponseAdapter: JsonAdapter<PostResponse?> =
        moshi.adapter(PostResponse::class.java, emptySet(), "response")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("PostError").append(')')
    }

    override fun fromJson(reader: JsonReader): PostError {
        var response: PostResponse? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // There is no null check here: a missing or null ResponseStatus leaves response
                // null, which PostError allows.
                0 -> response = nullablePostResponseAdapter.fromJson(reader)
                -1 -> {
                    // Any other key is skipped along with its value, so extra fields in an error
                    // body do not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PostError(
            response = response
        )
    }

    override fun toJson(writer: JsonWriter, value: PostError?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ResponseStatus")
        // The ResponseStatus key is written even when response is null, and the nested adapter
        // decides how to write that value.
        nullablePostResponseAdapter.toJson(writer, value.response)
        writer.endObject()
    }
}
