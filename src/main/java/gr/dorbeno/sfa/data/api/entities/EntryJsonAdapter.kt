/*
 * Converts a JSON object with a single required string "PDF" to and from Entry. fromJson scans
 * every key and skips unknown ones, and toJson writes exactly one member.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EntryJsonAdapter(moshi: Moshi) : JsonAdapter<Entry>() {
    private val options: JsonReader.Options = JsonReader.Options.of("PDF")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "pdf")

    /**
     * The capacity 27 matches the output: 21 prefix characters, 5 for "Entry" and one parenthesis.
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Entry").append(')')
    }

    override fun fromJson(reader: JsonReader): Entry {
        var pdf: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // {"PDF": null} fails here rather than at the missing-property check after the
                // loop.
                0 -> pdf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pdf", "PDF",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Without this skip, the unread value would be taken as the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Input such as {} or {"Other": 1} reaches here with pdf still null and throws a
        // missing-property error.
        return Entry(
                pdf = pdf ?: throw Util.missingProperty("pdf", "PDF", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Entry?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("PDF")
        stringAdapter.toJson(writer, value.pdf)
        writer.endObject()
    }
}
