/*
 * Converts ReportPageResponse to and from a JSON object with the keys "DocumentId",
 * "PageContents", "Title" and "TotalPages". One String adapter serves both DocumentId and Title,
 * and an Int adapter handles TotalPages. PageContents goes through a list adapter that Moshi
 * supplies for List<ReportPageResponseContent>. All four properties are required when reading, and
 * writing emits all four in the same fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ReportPageResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ReportPageResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("DocumentId", "PageContents",
      "Title", "TotalPages")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "documentId")

  /**
   * Types.newParameterizedType builds the List<ReportPageResponseContent> type at runtime. This
   * lets Moshi resolve an adapter that knows the element class, not just a raw List.
   */
  private val listOfReportPageResponseContentAdapter: JsonAdapter<List<ReportPageResponseContent>>
      = moshi.adapter(Types.newParameterizedType(List::class.java,
          ReportPageResponseContent::class.java), emptySet(), "pageContents")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "totalPages")

  override fun toString(): String = "GeneratedJsonAdapter(${"ReportPageResponse"})"

  override fun fromJson(reader: JsonReader): ReportPageResponse {
    var documentId: String? = null
    var pageContents: List<ReportPageResponseContent>? = null
    var title: String? = null
    var totalPages: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // Indices follow the order of the names in options: 0 is DocumentId, 1 is PageContents, 2 is
      // Title and 3 is TotalPages. Any other key is skipped together with its value, including
      // nested objects or arrays.
      when (reader.selectName(options)) {
        0 -> documentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("documentId",
            "DocumentId", reader)
        1 -> pageContents = listOfReportPageResponseContentAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("pageContents", "PageContents", reader)
        2 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "Title",
            reader)
        3 -> totalPages = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalPages",
            "TotalPages", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A local that is still null means its key was absent. The checks run in argument order, so a
    // body holding only DocumentId and Title fails on PageContents before TotalPages is examined.
    return ReportPageResponse(
        documentId = documentId ?: throw Util.missingProperty("documentId", "DocumentId", reader),
        pageContents = pageContents ?: throw Util.missingProperty("pageContents", "PageContents",
            reader),
        title = title ?: throw Util.missingProperty("title", "Title", reader),
        totalPages = totalPages ?: throw Util.missingProperty("totalPages", "TotalPages", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ReportPageResponse?) {
    // A null value is rejected here. A caller that needs a JSON null must wrap this adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("DocumentId")
    stringAdapter.toJson(writer, value.documentId)
    writer.name("PageContents")
    listOfReportPageResponseContentAdapter.toJson(writer, value.pageContents)
    writer.name("Title")
    stringAdapter.toJson(writer, value.title)
    writer.name("TotalPages")
    intAdapter.toJson(writer, value.totalPages)
    writer.endObject()
  }
}
