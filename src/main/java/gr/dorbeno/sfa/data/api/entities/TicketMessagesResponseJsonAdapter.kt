/*
 * Maps a JSON object with a "Messages" array to TicketMessagesResponse and back through a list
 * adapter obtained from Moshi. Reading fails when the key is absent or null; other keys are
 * skipped.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TicketMessagesResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TicketMessagesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Messages")

  private val messagesAdapter: JsonAdapter<List<TicketMessageResponse>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TicketMessageResponse::class.java),
      emptySet(), "messages")

  /**
   * Capacity 44 is the length of "GeneratedJsonAdapter(TicketMessagesResponse)".
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("TicketMessagesResponse").append(')')
   }

  override fun fromJson(reader: JsonReader): TicketMessagesResponse {
    var messages: List<TicketMessageResponse>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit "Messages": null is rejected here, since the field is non-null.
          messages = messagesAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("messages", "Messages", reader)
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TicketMessagesResponse(
        messages = messages ?: throw Util.missingProperty("messages", "Messages", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: TicketMessagesResponse?) {
    // Null input throws; callers needing null output wrap this adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Messages")
    messagesAdapter.toJson(writer, value.messages)
    writer.endObject()
  }
}
