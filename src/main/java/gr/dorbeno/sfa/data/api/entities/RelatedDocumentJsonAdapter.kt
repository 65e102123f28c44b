/*
 * Converts RelatedDocument to and from a JSON object keyed ID, Description, Filename, User, Uri,
 * Date and Size. All seven properties are non-null, so parsing enforces them in two stages. An
 * explicit JSON null fails as soon as its value is read, and a key that never appeared fails after
 * the object is closed. Unknown keys are skipped, and writing emits every key in the order of
 * options.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RelatedDocumentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RelatedDocument>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ID", "Description", "Filename",
        "User", "Uri", "Date", "Size")

    /**
     * A single String adapter is shared by all six string properties.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
        "fileId")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, setOf(), "size")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("RelatedDocument").append(')') }

    /**
     * Each local starts null to mean "not seen yet", which lets the checks after endObject tell an
     * absent key from a present one.
     */
    override fun fromJson(reader: JsonReader): RelatedDocument {
        var fileId: String? = null
        var fileDescription: String? = null
        var fileName: String? = null
        var user: String? = null
        var uri: String? = null
        var date: String? = null
        var size: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Example: {"ID": null} throws unexpectedNull here, naming fileId and ID, while a
                // body that lacks ID entirely reaches missingProperty below.
                0 -> fileId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileId",
                    "ID", reader)
                1 -> fileDescription = stringAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("fileDescription", "Description", reader)
                2 -> fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName",
                    "Filename", reader)
                3 -> user = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user",
                    "User", reader)
                4 -> uri = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uri", "Uri",
                    reader)
                5 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date",
                    "Date", reader)
                // Size is read through the Long adapter, which rejects a fractional or
                // out-of-range number.
                6 -> size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size",
                    "Size", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run in constructor argument order, so when several keys are absent only the
        // first one is reported, with fileId checked before all the others.
        return RelatedDocument(
            fileId = fileId ?: throw Util.missingProperty("fileId", "ID", reader),
            fileDescription = fileDescription ?: throw Util.missingProperty("fileDescription",
                "Description", reader),
            fileName = fileName ?: throw Util.missingProperty("fileName", "Filename", reader),
            user = user ?: throw Util.missingProperty("user", "User", reader),
            uri = uri ?: throw Util.missingProperty("uri", "Uri", reader),
            date = date ?: throw Util.missingProperty("date", "Date", reader),
            size = size ?: throw Util.missingProperty("size", "Size", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: RelatedDocument?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ID")
        stringAdapter.toJson(writer, value.fileId)
        writer.name("Description")
        stringAdapter.toJson(writer, value.fileDescription)
        writer.name("Filename")
        stringAdapter.toJson(writer, value.fileName)
        writer.name("User")
        stringAdapter.toJson(writer, value.user)
        writer.name("Uri")
        stringAdapter.toJson(writer, value.uri)
        writer.name("Date")
        stringAdapter.toJson(writer, value.date)
        writer.name("Size")
        longAdapter.toJson(writer, value.size)
        writer.endObject()
    }
}
