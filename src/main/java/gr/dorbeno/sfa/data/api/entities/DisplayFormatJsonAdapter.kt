/*
 * Reads and writes DisplayFormat as a JSON object with the optional keys FormatString and
 * FormatType. Unlike the adapters for DeviceUpdateFirebaseData and DynamicViewReport, nothing here
 * is required: an absent key and an explicit null both leave the field null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DisplayFormatJsonAdapter(moshi: Moshi) : JsonAdapter<DisplayFormat>() {
  private val options: JsonReader.Options = JsonReader.Options.of("FormatString", "FormatType")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "formatString")

  override fun toString(): String = "GeneratedJsonAdapter(DisplayFormat)"

  override fun fromJson(reader: JsonReader): DisplayFormat {
    var formatString: String? = null
    var formatType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // No null check follows, so {"FormatType":"x"} yields formatString = null and formatType =
        // "x".
        0 -> formatString = nullableStringAdapter.fromJson(reader)
        1 -> formatType = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DisplayFormat(
        formatString = formatString,
        formatType = formatType
    )
  }

  override fun toJson(writer: JsonWriter, value: DisplayFormat?) {
    // Only the DisplayFormat itself must be non-null; its two fields may be null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("FormatString")
    nullableStringAdapter.toJson(writer, value.formatString)
    writer.name("FormatType")
    nullableStringAdapter.toJson(writer, value.formatType)
    writer.endObject()
  }
}
