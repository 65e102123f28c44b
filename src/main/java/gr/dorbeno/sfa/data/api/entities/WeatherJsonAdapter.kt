/*
 * Reads and writes Weather as a JSON object with four required keys: the strings description, icon
 * and main, and the integer id. A single String adapter is shared by the three text fields. Keys
 * may arrive in any order and unknown keys are skipped. The object is built only once reading has
 * finished, and a missing or null key throws. Writing emits the four keys in a fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WeatherJsonAdapter(moshi: Moshi) : JsonAdapter<Weather>() {
  /**
   * These are indexes 0 to 3, and the when branches in fromJson rely on this exact order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("description", "icon", "id",
      "main")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "description")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  /**
   * 29 is the length of "GeneratedJsonAdapter(Weather)", which is 21 + 7 + 1.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Weather").append(')') }

  override fun fromJson(reader: JsonReader): Weather {
    var description: String? = null
    var icon: String? = null
    var id: Int? = null
    var main: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null is rejected here rather than being treated as missing.
            description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
                "description", reader)
        }
        1 -> {
            icon = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icon", "icon",
                reader)
        }
        2 -> {
            id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        3 -> {
            main = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("main", "main",
                reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value keeps the reader aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"id":800,"main":"Clear"}, description is checked first and is null, so the error names
    // "description".
    return Weather(
        description = description ?: throw Util.missingProperty("description", "description",
            reader),
        icon = icon ?: throw Util.missingProperty("icon", "icon", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        main = main ?: throw Util.missingProperty("main", "main", reader)
      )
  }

  override fun toJson(writer: JsonWriter, value: Weather?) {
    // A null Weather cannot be written unless the adapter is wrapped with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("description")
    stringAdapter.toJson(writer, value.description)
    writer.name("icon")
    stringAdapter.toJson(writer, value.icon)
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("main")
    stringAdapter.toJson(writer, value.main)
    writer.endObject()
  }
}
