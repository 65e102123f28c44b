/*
 * Reads and writes SyncIgnores as a JSON object with a single "ignored" array, using a list
 * adapter that Moshi resolves for SyncIgnore when this adapter is built. fromJson skips unknown
 * keys and throws if "ignored" is null or missing. toJson throws on a null value and otherwise
 * writes just that one key.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncIgnoresJsonAdapter(moshi: Moshi) : JsonAdapter<SyncIgnores>() {
  private val options: JsonReader.Options = JsonReader.Options
      .of("ignored")

  private val listOfSyncIgnoreAdapter: JsonAdapter<List<SyncIgnore>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncIgnore::class.java),
      emptySet(), "ignored")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("SyncIgnores").append(')') }

  override fun fromJson(reader: JsonReader): SyncIgnores {
    var ignored: List<SyncIgnore>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A duplicate "ignored" key is not rejected, so the later array replaces the earlier one.
        0 -> ignored = listOfSyncIgnoreAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "ignored", "ignored", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // endObject runs before the presence check, so the reader has already moved past the closing
    // brace even when the missing-property error is then thrown.
    reader.endObject()
    return SyncIgnores(
        ignored = ignored ?: throw Util.missingProperty("ignored", "ignored", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SyncIgnores?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ignored")
    listOfSyncIgnoreAdapter.toJson(writer, value.ignored)
    writer.endObject()
  }
}
