/*
 * Converts GalaxyProfile to and from a JSON object with Moshi, using one String adapter for both
 * fields. fromJson accepts the keys in any order and skips unknown ones. It calls the plain
 * constructor, since neither field has a default. toJson writes ID first, then Name.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GalaxyProfileJsonAdapter(moshi: Moshi) : JsonAdapter<GalaxyProfile>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ID", "Name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  override fun fromJson(reader: JsonReader): GalaxyProfile {
    var id: String? = null
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a key not listed there.
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "ID", reader)
          }
        }
        1 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "Name", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // A key that never appeared leaves its variable null, which throws missingProperty here. A key
    // that held a JSON null already threw unexpectedNull above.
    return GalaxyProfile(
        id ?: throw Util.missingProperty("id", "ID", reader),
        name ?: throw Util.missingProperty("name", "Name", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value: GalaxyProfile?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ID")
    stringAdapter.toJson(writer, value.id)
    writer.name("Name")
    stringAdapter.toJson(writer, value.name)
    writer.endObject()
  }

  /**
   * The capacity 35 is the exact length of the returned text.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("GalaxyProfile").append(')') }
}
