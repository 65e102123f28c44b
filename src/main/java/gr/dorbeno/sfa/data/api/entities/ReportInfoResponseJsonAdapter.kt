/*
 * Converts ReportInfoResponse to and from a JSON object with the keys DocumentId, Name, Pages,
 * Title and Uri. Reading matches each key against options and passes its value to the string
 * adapter or to the ReportPage list adapter. Values wait in local variables until the object
 * closes, so keys may arrive in any order. The response is built only once all five keys have been
 * seen. Writing emits the same five keys in a fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ReportInfoResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReportInfoResponse>() {
    /**
     * The position of each name here is the index that selectName returns, so this list must stay
     * aligned with the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("DocumentId", "Name", "Pages",
            "Title", "Uri")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "documentId")

    /**
     * Asks Moshi for an adapter of the parameterized type List<ReportPage>, so each element is
     * decoded by whichever adapter Moshi resolves for ReportPage.
     */
    private val listOfReportPageAdapter: JsonAdapter<List<ReportPage>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ReportPage::class.java),
            setOf(), "pages")

    override fun toString(): String {
        // A capacity of 40 is exactly the length of "GeneratedJsonAdapter(ReportInfoResponse)",
        // which is 21 + 18 + 1 characters.
        return buildString(40) {
            append("GeneratedJsonAdapter(")
            append("ReportInfoResponse")
            append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ReportInfoResponse? {
        var documentId: String? = null
        var name: String? = null
        var pages: List<ReportPage>? = null
        var title: String? = null
        var uri: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key is repeated, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                // A key that is present but holds JSON null fails here, while a key that is absent
                // only fails in the constructor call below.
                0 -> documentId = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("documentId", "DocumentId", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "Name", reader)
                2 -> pages = listOfReportPageAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pages", "Pages", reader)
                3 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                        "Title", reader)
                4 -> uri = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uri", "Uri",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well as the name keeps the reader positioned at the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every property is required: for example, an object with only DocumentId and Name throws
        // missingProperty for pages.
        return ReportInfoResponse(
                documentId = documentId ?: throw Util.missingProperty("documentId", "DocumentId",
                        reader),
                name = name ?: throw Util.missingProperty("name", "Name", reader),
                pages = pages ?: throw Util.missingProperty("pages", "Pages", reader),
                title = title ?: throw Util.missingProperty("title", "Title", reader),
                uri = uri ?: throw Util.missingProperty("uri", "Uri", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ReportInfoResponse?) {
        // A null value is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("DocumentId")
        stringAdapter.toJson(writer, value.documentId)
        writer.name("Name")
        stringAdapter.toJson(writer, value.name)
        writer.name("Pages")
        listOfReportPageAdapter.toJson(writer, value.pages)
        writer.name("Title")
        stringAdapter.toJson(writer, value.title)
        writer.name("Uri")
        stringAdapter.toJson(writer, value.uri)
        writer.endObject()
    }
}
