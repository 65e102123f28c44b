/*
 * Reads and writes ReportPageData as a JSON object with the keys DocumentId, PageContents, Title
 * and TotalPages. Delegate adapters for strings, the content list and ints come from the Moshi
 * instance at construction. fromJson gathers each value into a nullable local and builds the
 * object only after the whole JSON object is consumed. toJson writes all four keys in a fixed
 * order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ReportPageDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReportPageData>() {
    /**
     * selectName returns each key's index in this list, so the when branches in fromJson must keep
     * the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("DocumentId",
            "PageContents", "Title", "TotalPages")

    /**
     * Shared by documentId and title; the last argument is only the name Moshi puts in its error
     * messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "documentId")

    private val listOfReportPageContentAdapter: JsonAdapter<List<ReportPageContent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ReportPageContent::class.java),
            emptySet(), "pageContents")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "totalPages")

    /**
     * An explicit JSON null for a known key throws at once, and a key that never appears throws
     * after endObject; a repeated key overwrites, so its last value wins.
     */
    override fun fromJson(reader: JsonReader): ReportPageData {
        var documentId: String? = null
        var pageContents: List<ReportPageContent>? = null
        var title: String? = null
        var totalPages: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> documentId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'documentId' was null at ${reader.path}")
                1 -> pageContents = listOfReportPageContentAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'pageContents' was null at ${reader.path}")
                2 -> title = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
                3 -> totalPages = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'totalPages' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, nested objects or arrays included, so
                    // reading resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example {"DocumentId":"a","Title":"t","TotalPages":2} fails here with "Required
        // property 'pageContents' missing".
        return ReportPageData(
                documentId = documentId ?: throw JsonDataException("Required property 'documentId' missing at ${reader.path}"),
                pageContents = pageContents ?: throw JsonDataException("Required property 'pageContents' missing at ${reader.path}"),
                title = title ?: throw JsonDataException("Required property 'title' missing at ${reader.path}"),
                totalPages = totalPages ?: throw JsonDataException("Required property 'totalPages' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: ReportPageData?) {
        // Null is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("DocumentId")
        stringAdapter.toJson(writer, value.documentId)
        writer.name("PageContents")
        listOfReportPageContentAdapter.toJson(writer, value.pageContents)
        writer.name("Title")
        stringAdapter.toJson(writer, value.title)
        writer.name("TotalPages")
        intAdapter.toJson(writer, value.totalPages)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ReportPageData)"
}
