/*
 * Converts SyncIgnore to and from a JSON object with the keys "table" and "messages". The field
 * adapters come from the Moshi instance passed to the constructor. fromJson matches each key
 * against a prebuilt options table, skips unknown keys, and throws if either field is null or
 * absent. toJson writes both fields in a fixed order and rejects a null value.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncIgnoreJsonAdapter(moshi: Moshi) : JsonAdapter<SyncIgnore>() {
  /**
   * selectName returns a key's position in this list as its index, so "table" is 0 and "messages"
   * is 1, and that order must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options
      .of("table", "messages")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "table")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "messages")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("SyncIgnore").append(')') }

  override fun fromJson(reader: JsonReader): SyncIgnore {
    var table: String? = null
    var messages: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is not rejected, so the last value read for it wins.
      when (reader.selectName(options)) {
        0 -> table = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("table", "table",
            reader)
        1 -> messages = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messages",
            "messages", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are caught only after the whole object has been read. For example,
    // {"table":"t"} gets past endObject and then throws for messages.
    return SyncIgnore(
        table = table ?: throw Util.missingProperty("table", "table", reader),
        messages = messages ?: throw Util.missingProperty("messages", "messages", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SyncIgnore?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("table")
    stringAdapter.toJson(writer, value.table)
    writer.name("messages")
    listOfStringAdapter.toJson(writer, value.messages)
    writer.endObject()
  }
}
