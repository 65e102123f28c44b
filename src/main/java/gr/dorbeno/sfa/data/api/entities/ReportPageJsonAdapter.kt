/*
 * Converts ReportPage to and from a JSON object with Height and Width keys, both handled by one
 * double adapter. fromJson collects the two numbers in any order, skips unknown keys and builds
 * the page only after the object closes. toJson always writes Height first, then Width.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ReportPageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReportPage>() {
    /**
     * Index 0 is Height and index 1 is Width, matching the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Height", "Width")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, setOf(),
            "height")

    override fun toString(): String {
        // A capacity of 32 equals the length of "GeneratedJsonAdapter(ReportPage)", which is 21 +
        // 10 + 1 characters.
        return buildString(32) {
            append("GeneratedJsonAdapter(")
            append("ReportPage")
            append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ReportPage? {
        var height: Double? = null
        var width: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for either size is rejected with an exception instead of being
                // stored.
                0 -> height = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height",
                        "Height", reader)
                1 -> width = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width",
                        "Width", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both sizes are required, so an object such as {"Height": 842} throws missingProperty for
        // width.
        return ReportPage(
                height = height ?: throw Util.missingProperty("height", "Height", reader),
                width = width ?: throw Util.missingProperty("width", "Width", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ReportPage?) {
        // Null values must go through nullSafe(), otherwise this throws.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Height")
        doubleAdapter.toJson(writer, value.height)
        writer.name("Width")
        doubleAdapter.toJson(writer, value.width)
        writer.endObject()
    }
}
