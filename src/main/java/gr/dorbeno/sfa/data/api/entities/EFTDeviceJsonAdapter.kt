/*
 * Converts EFTDevice to and from a JSON object with nine keys. fromJson stores each recognised
 * key's value in a nullable local and skips unknown keys. Only after the closing brace does it
 * check the required values: Id, TerminalId, EFTProvider and EFTProtocol must be present and
 * non-null, while the five optional strings stay null when absent or null. toJson writes all nine
 * keys back in the order of the options table.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EFTDeviceJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EFTDevice>() {
    /**
     * The index of each key here is the case number selectName hands to the when in fromJson, so
     * this order and the branch numbers must stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Id", "Code", "Description",
            "EFTProvider", "TerminalId", "EFTProtocol", "ISV_clientId", "ISV_clientSecret",
            "ISV_sourceCode")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "Id")

    /**
     * Requested with the same String type as stringAdapter. Its results are stored as they are, so
     * a JSON null becomes a null property, while stringAdapter's results are checked with ?:
     * throw.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "Code")

    /**
     * Int::class.javaPrimitiveType asks Moshi for the primitive int adapter, shared by EFTProvider
     * and EFTProtocol.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
            "EFTProvider")

    override fun toString(): String = "GeneratedJsonAdapter(EFTDevice)"

    override fun fromJson(reader: JsonReader): EFTDevice {
        var Id: String? = null
        var Code: String? = null
        var Description: String? = null
        var EFTProvider: Int? = null
        var TerminalId: String? = null
        var EFTProtocol: Int? = null
        var ISVClientId: String? = null
        var ISVClientSecret: String? = null
        var ISVSourceCode: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For input such as {"Id":"A1","Extra":5}, Id matches index 0 and Extra gets -1, so
            // its name and value are skipped. The read then fails in the constructor call below,
            // because TerminalId, EFTProvider and EFTProtocol never appeared.
            when (reader.selectName(options)) {
                0 -> Id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Id", "Id", reader)
                1 -> Code = nullableStringAdapter.fromJson(reader)
                2 -> Description = nullableStringAdapter.fromJson(reader)
                3 -> EFTProvider = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("EFTProvider", "EFTProvider", reader)
                4 -> TerminalId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("TerminalId", "TerminalId", reader)
                5 -> EFTProtocol = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("EFTProtocol", "EFTProtocol", reader)
                6 -> ISVClientId = nullableStringAdapter.fromJson(reader)
                7 -> ISVClientSecret = nullableStringAdapter.fromJson(reader)
                8 -> ISVSourceCode = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return EFTDevice(
                Id = Id ?: throw Util.missingProperty("Id", "Id", reader),
                Code = Code,
                Description = Description,
                EFTProvider = EFTProvider ?: throw Util.missingProperty("EFTProvider", "EFTProvider",
                        reader),
                TerminalId = TerminalId ?: throw Util.missingProperty("TerminalId", "TerminalId", reader),
                EFTProtocol = EFTProtocol ?: throw Util.missingProperty("EFTProtocol", "EFTProtocol", reader),
                ISVClientId = ISVClientId,
                ISVClientSecret = ISVClientSecret,
                ISVSourceCode = ISVSourceCode
        )
    }

    override fun toJson(writer: JsonWriter, value: EFTDevice?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        stringAdapter.toJson(writer, value.Id)
        writer.name("Code")
        // For a null Code the nullable adapter emits a JSON null; whether the Code key stays in
        // the output depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.Code)
        writer.name("Description")
        nullableStringAdapter.toJson(writer, value.Description)
        writer.name("EFTProvider")
        intAdapter.toJson(writer, value.EFTProvider)
        writer.name("TerminalId")
        stringAdapter.toJson(writer, value.TerminalId)
        writer.name("EFTProtocol")
        intAdapter.toJson(writer, value.EFTProtocol)
        writer.name("ISV_clientId")
        nullableStringAdapter.toJson(writer, value.ISVClientId)
        writer.name("ISV_clientSecret")
        nullableStringAdapter.toJson(writer, value.ISVClientSecret)
        writer.name("ISV_sourceCode")
        nullableStringAdapter.toJson(writer, value.ISVSourceCode)
        writer.endObject()
    }
}
