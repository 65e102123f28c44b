/*
 * Converts JSON objects with lowercase keys such as timestamp, uid and workpostid to and from
 * POSTokenResult through Moshi's streaming reader and writer. Reading stores each known field in a
 * local nullable and skips unknown keys. The result is built only after the object closes, so all
 * seven fields must be present and non-null, or Util raises an error that names both the Kotlin
 * property and the JSON key. Writing emits the same seven keys in a fixed order, with uid carrying
 * receiptId.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class POSTokenResultJsonAdapter(moshi: Moshi) : JsonAdapter<POSTokenResult>() {
  /**
   * The index of each name here is what selectName returns, and it must match the branches in
   * fromJson: 0 is timestamp and 6 is workpostid.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "signature", "amount",
      "tradeentryid", "uid", "efpid", "workpostid")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "timeStamp")

  /**
   * Only amount uses this adapter; the six string fields all share stringAdapter.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "amount")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("POSTokenResult").append(')')
  }

  override fun fromJson(reader: JsonReader): POSTokenResult {
    var timeStamp: String? = null
    var signature: String? = null
    var amount: Double? = null
    var tradeEntryId: String? = null
    var receiptId: String? = null
    var efpId: String? = null
    var workPostId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any key not in options, and that case falls to the skip branch.
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once, while a key that never appears is caught later by
        // the missingProperty checks.
        0 -> timeStamp = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("timeStamp", "timestamp", reader)
        1 -> signature = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("signature", "signature", reader)
        2 -> amount = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount",
            "amount", reader)
        3 -> tradeEntryId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("tradeEntryId", "tradeentryid", reader)
        // The JSON key uid fills receiptId, and toJson writes it back under the same key.
        4 -> receiptId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receiptId",
            "uid", reader)
        5 -> efpId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("efpId", "efpid",
            reader)
        6 -> workPostId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("workPostId", "workpostid", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If a key appears twice, the later value wins, because each branch overwrites its local.
    return POSTokenResult(
        timeStamp = timeStamp ?: throw Util.missingProperty("timeStamp", "timestamp", reader),
        signature = signature ?: throw Util.missingProperty("signature", "signature", reader),
        amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
        tradeEntryId = tradeEntryId ?: throw Util.missingProperty("tradeEntryId",
          "tradeentryid", reader),
        receiptId = receiptId ?: throw Util.missingProperty("receiptId", "uid", reader),
        efpId = efpId ?: throw Util.missingProperty("efpId", "efpid", reader),
        workPostId = workPostId ?: throw Util.missingProperty("workPostId", "workpostid", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: POSTokenResult?) {
    // A null value is refused here rather than written as JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("timestamp")
    stringAdapter.toJson(writer, value.timeStamp)
    writer.name("signature")
    stringAdapter.toJson(writer, value.signature)
    writer.name("amount")
    doubleAdapter.toJson(writer, value.amount)
    writer.name("tradeentryid")
    stringAdapter.toJson(writer, value.tradeEntryId)
    writer.name("uid")
    stringAdapter.toJson(writer, value.receiptId)
    writer.name("efpid")
    stringAdapter.toJson(writer, value.efpId)
    writer.name("workpostid")
    stringAdapter.toJson(writer, value.workPostId)
    writer.endObject()
  }
}
