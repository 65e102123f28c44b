/*
 * Converts a JSON object whose required "ErrorMsg" string becomes Error.message, and back again.
 * The JSON key and the property name differ, so both appear in failure messages.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ErrorJsonAdapter(moshi: Moshi) : JsonAdapter<Error>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ErrorMsg")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "message")

    /**
     * The capacity 27 is 21 prefix characters, 5 for "Error" and one parenthesis.
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Error").append(')')
    }

    override fun fromJson(reader: JsonReader): Error {
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null value throws here, so a null message never reaches the constructor.
                0 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "message", "ErrorMsg", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are tolerated, so {"ErrorMsg":"x","Code":5} still parses to
                    // Error("x").
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Error(
                message = message ?: throw Util.missingProperty("message", "ErrorMsg", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Error?) {
        // Writing a null Error throws; wrap the adapter with nullSafe() to emit JSON null instead.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ErrorMsg")
        stringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
