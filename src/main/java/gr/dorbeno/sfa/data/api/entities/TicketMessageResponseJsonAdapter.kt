/*
 * Maps a JSON object with "Kind" and "Message" keys to TicketMessageResponse and back, using one
 * String adapter for both fields. Either key may be absent, leaving that field null, and unknown
 * keys are skipped.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TicketMessageResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TicketMessageResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Kind", "Message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "kind")

  /**
   * Capacity 43 matches the length of "GeneratedJsonAdapter(TicketMessageResponse)": 21 + 21 + 1.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("TicketMessageResponse").append(')')
   }

  override fun fromJson(reader: JsonReader): TicketMessageResponse {
    var kind: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // No null check follows, because both constructor parameters accept null.
        0 -> kind = stringAdapter.fromJson(reader)
        1 -> message = stringAdapter.fromJson(reader)
        -1 -> {
          // An unmatched name is not consumed by selectName, so it is skipped first.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TicketMessageResponse(
        kind = kind,
        message = message
    )
  }

  override fun toJson(writer: JsonWriter, value: TicketMessageResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are written, Kind first, whatever their values.
    writer.beginObject()
    writer.name("Kind")
    stringAdapter.toJson(writer, value.kind)
    writer.name("Message")
    stringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
