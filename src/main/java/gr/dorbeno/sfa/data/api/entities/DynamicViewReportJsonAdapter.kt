/*
 * Reads and writes DynamicViewReport as a JSON object with the keys Name and Uri through Moshi.
 * fromJson takes the keys in any order and skips unknown ones, then requires both: an explicit
 * null throws at once, and an absent key throws after the object is closed.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DynamicViewReportJsonAdapter(moshi: Moshi) : JsonAdapter<DynamicViewReport>() {
  /**
   * Index 0 is Name and index 1 is Uri in the when below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Name", "Uri")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun toString(): String = "GeneratedJsonAdapter(DynamicViewReport)"

  override fun fromJson(reader: JsonReader): DynamicViewReport {
    var name: String? = null
    var uri: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "Name",
            reader)
        1 -> uri = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uri", "Uri", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"Name":"r"} the loop ends with uri still null, so the missing-property error for Uri is
    // thrown here.
    return DynamicViewReport(
        name = name ?: throw Util.missingProperty("name", "Name", reader),
        uri = uri ?: throw Util.missingProperty("uri", "Uri", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: DynamicViewReport?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Name")
    stringAdapter.toJson(writer, value.name)
    writer.name("Uri")
    stringAdapter.toJson(writer, value.uri)
    writer.endObject()
  }
}
