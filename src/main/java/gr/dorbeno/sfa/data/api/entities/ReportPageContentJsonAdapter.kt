/*
 * Converts ReportPageContent to and from a JSON object with the keys Content and PageNumber.
 * fromJson walks the object once, matches each name against a prebuilt options table, hands values
 * to String and Int adapters taken from the given Moshi, and skips unknown keys. Both properties
 * must appear with non-null values, or JsonDataException is thrown with the reader path. toJson
 * rejects a null value and writes the two keys in fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * [JsonAdapter] for [ReportPageContent].
 */
class ReportPageContentJsonAdapter(moshi: Moshi) : JsonAdapter<ReportPageContent>() {
    /**
     * The order here fixes the selectName results: 0 for Content, 1 for PageNumber.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Content", "PageNumber")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "content")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "pageNumber")
    override fun toString(): String = "GeneratedJsonAdapter(ReportPageContent)"
    override fun fromJson(reader: JsonReader): ReportPageContent {
        var content: String? = null
        // Null means the key has not been seen yet, so a missing key is caught only after the loop
        // ends.
        var pageNumber: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> content = stringAdapter.fromJson(reader)
                ?: throw JsonDataException("Non-null value 'content' was null at ${reader.path}")
                1 -> pageNumber = intAdapter.fromJson(reader)
                ?: throw JsonDataException("Non-null value 'pageNumber' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ReportPageContent(
            content = content ?: throw JsonDataException("Required property 'content' missing at ${reader.path}"),
            pageNumber = pageNumber ?: throw JsonDataException("Required property 'pageNumber' missing at ${reader.path}")
        )
    }
    override fun toJson(writer: JsonWriter, value: ReportPageContent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Content")
        stringAdapter.toJson(writer, value.content)
        writer.name("PageNumber")
        intAdapter.toJson(writer, value.pageNumber)
        writer.endObject()
    }
}
