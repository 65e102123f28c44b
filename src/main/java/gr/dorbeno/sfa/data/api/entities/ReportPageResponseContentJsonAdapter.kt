/*
 * Converts ReportPageResponseContent to and from a JSON object with the keys "Content" and
 * "PageNumber", using a String adapter and an Int adapter obtained from Moshi. Reading accepts the
 * keys in any order and stores them in nullable locals. It builds the object only after the
 * closing brace has been consumed. Writing always emits both keys in a fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ReportPageResponseContentJsonAdapter(moshi: Moshi) : JsonAdapter<ReportPageResponseContent>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Content", "PageNumber")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "content")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "pageNumber")

  override fun toString(): String = "GeneratedJsonAdapter(${"ReportPageResponseContent"})"

  override fun fromJson(reader: JsonReader): ReportPageResponseContent {
    var content: String? = null
    var pageNumber: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, so 0 means "Content" and 1 means
      // "PageNumber". An explicit JSON null for either key throws instead of being stored.
      when (reader.selectName(options)) {
        0 -> content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
            "Content", reader)
        1 -> pageNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pageNumber",
            "PageNumber", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, and that throws a missing-property error
    // here. A duplicate key keeps the last value read.
    return ReportPageResponseContent(
        content = content ?: throw Util.missingProperty("content", "Content", reader),
        pageNumber = pageNumber ?: throw Util.missingProperty("pageNumber", "PageNumber", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ReportPageResponseContent?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Content")
    stringAdapter.toJson(writer, value.content)
    writer.name("PageNumber")
    intAdapter.toJson(writer, value.pageNumber)
    writer.endObject()
  }
}
