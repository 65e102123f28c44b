/*
 * Converts between OpenDocumentEntity and JSON objects whose keys are PascalCase names such as
 * "TradeEntryRecLineId" and "LAmount", using Moshi. The constructor fetches three shared value
 * adapters once, and both directions reuse them. fromJson collects each key, in whatever order it
 * arrives, into a local variable and builds the entity only after the closing brace. It fails on
 * required fields that are null or absent. toJson writes all fifteen keys back in a fixed order
 * under the same names, so its output is readable by fromJson.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OpenDocumentEntityJsonAdapter(moshi: Moshi) : JsonAdapter<OpenDocumentEntity>() {

    /**
     * selectName returns a key's position in this list, and the when branches in fromJson match
     * those positions 0 to 14. Reordering or inserting a name without renumbering the branches
     * would store values in the wrong fields.
     */
    private val options = JsonReader.Options.of(
        "TradeEntryRecLineId",
        "TradeEntryId",
        "TradeCode",
        "Justification",
        "EBMARK",
        "CreationDate",
        "DueDate",
        "IssDate",
        "LAmount",
        "LResidual",
        "CustomerId",
        "CustomerSiteId",
        "FinDimStructLineID",
        "FinDimNodeCode",
        "FinDimNodeDescr",
    )

    /**
     * A single String adapter serves every required text field. Null rejection for those fields
     * happens in fromJson, not here.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "tradeEntryRecLineId")

    /**
     * This reads the same String type but keeps a JSON null as null. It is used for EBMARK and the
     * three FinDim keys.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "mark")

    /**
     * This serves LAmount and LResidual. A JSON null read through it is rejected by fromJson.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, emptySet(), "amount")

    override fun fromJson(reader: JsonReader): OpenDocumentEntity {
        // Every local starts null so that, after the loop, null means the key never appeared. For
        // a required key, an explicit JSON null throws unexpectedNull inside the loop, while an
        // absent key throws missingProperty at construction.
        var tradeEntryRecLineId: String? = null
        var tradeEntryId: String? = null
        var tradeCode: String? = null
        var justification: String? = null
        var mark: String? = null
        var creationDate: String? = null
        var dueDate: String? = null
        var issDate: String? = null
        var amount: Double? = null
        var residual: Double? = null
        var customerId: String? = null
        var customerSiteId: String? = null
        var finDimStructLineId: String? = null
        var finDimNodeCode: String? = null
        var finDimNodeDescr: String? = null

        reader.beginObject()
        // If a key occurs twice, the later value overwrites the earlier one without error.
        while (reader.hasNext()) {
            // For example, the key "LAmount" yields 8, which fills amount. A name not in options
            // yields -1.
            when (reader.selectName(options)) {
                0 -> tradeEntryRecLineId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tradeEntryRecLineId", "TradeEntryRecLineId", reader)
                1 -> tradeEntryId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tradeEntryId", "TradeEntryId", reader)
                2 -> tradeCode = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tradeCode", "TradeCode", reader)
                3 -> justification = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("justification", "Justification", reader)
                // An absent or null EBMARK leaves mark null, and no error is raised.
                4 -> mark = nullableStringAdapter.fromJson(reader)
                5 -> creationDate = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("creationDate", "CreationDate", reader)
                6 -> dueDate = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("dueDate", "DueDate", reader)
                7 -> issDate = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("issDate", "IssDate", reader)
                8 -> amount = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("amount", "LAmount", reader)
                9 -> residual = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("residual", "LResidual", reader)
                10 -> customerId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("customerId", "CustomerId", reader)
                11 -> customerSiteId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("customerSiteId", "CustomerSiteId", reader)
                // These three optional fields accept null or absence just like mark.
                12 -> finDimStructLineId = nullableStringAdapter.fromJson(reader)
                13 -> finDimNodeCode = nullableStringAdapter.fromJson(reader)
                14 -> finDimNodeDescr = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue is needed after skipName so the reader moves past the entire
                    // value, including nested objects or arrays, before the next hasNext.
                    reader.skipValue()
                }
            }
        }
        // This consumes the closing brace. Required fields are checked only after it, so a
        // malformed object fails at the reader first.
        reader.endObject()

        // If several required keys are missing, the exception names the first absent one in this
        // argument order.
        return OpenDocumentEntity(
            tradeEntryRecLineId = tradeEntryRecLineId
                ?: throw Util.missingProperty("tradeEntryRecLineId", "TradeEntryRecLineId", reader),
            tradeEntryId = tradeEntryId
                ?: throw Util.missingProperty("tradeEntryId", "TradeEntryId", reader),
            tradeCode = tradeCode ?: throw Util.missingProperty("tradeCode", "TradeCode", reader),
            justification = justification
                ?: throw Util.missingProperty("justification", "Justification", reader),
            mark = mark,
            creationDate = creationDate
                ?: throw Util.missingProperty("creationDate", "CreationDate", reader),
            dueDate = dueDate ?: throw Util.missingProperty("dueDate", "DueDate", reader),
            issDate = issDate ?: throw Util.missingProperty("issDate", "IssDate", reader),
            amount = amount ?: throw Util.missingProperty("amount", "LAmount", reader),
            residual = residual ?: throw Util.missingProperty("residual", "LResidual", reader),
            customerId = customerId
                ?: throw Util.missingProperty("customerId", "CustomerId", reader),
            customerSiteId = customerSiteId
                ?: throw Util.missingProperty("customerSiteId", "CustomerSiteId", reader),
            finDimStructLineId = finDimStructLineId,
            finDimNodeCode = finDimNodeCode,
            finDimNodeDescr = finDimNodeDescr,
        )
    }

    override fun toJson(writer: JsonWriter, value: OpenDocumentEntity?) {
        // Writing a null entity is refused. Callers that need nulls wrap the adapter with
        // nullSafe, as the message says.
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        // Null optional fields go through nullValue. Whether their keys then appear depends on the
        // writer's serializeNulls setting.
        writer.beginObject()
        writer.name("TradeEntryRecLineId")
        stringAdapter.toJson(writer, value.tradeEntryRecLineId)
        writer.name("TradeEntryId")
        stringAdapter.toJson(writer, value.tradeEntryId)
        writer.name("TradeCode")
        stringAdapter.toJson(writer, value.tradeCode)
        writer.name("Justification")
        stringAdapter.toJson(writer, value.justification)
        writer.name("EBMARK")
        nullableStringAdapter.toJson(writer, value.mark)
        writer.name("CreationDate")
        stringAdapter.toJson(writer, value.creationDate)
        writer.name("DueDate")
        stringAdapter.toJson(writer, value.dueDate)
        writer.name("IssDate")
        stringAdapter.toJson(writer, value.issDate)
        writer.name("LAmount")
        // Moshi's JsonWriter rejects NaN or infinite doubles unless the writer is lenient, so such
        // amounts make this call throw.
        doubleAdapter.toJson(writer, value.amount)
        writer.name("LResidual")
        doubleAdapter.toJson(writer, value.residual)
        writer.name("CustomerId")
        stringAdapter.toJson(writer, value.customerId)
        writer.name("CustomerSiteId")
        stringAdapter.toJson(writer, value.customerSiteId)
        writer.name("FinDimStructLineID")
        nullableStringAdapter.toJson(writer, value.finDimStructLineId)
        writer.name("FinDimNodeCode")
        nullableStringAdapter.toJson(writer, value.finDimNodeCode)
        writer.name("FinDimNodeDescr")
        nullableStringAdapter.toJson(writer, value.finDimNodeDescr)
        writer.endObject()
    }

    /**
     * This returns a fixed descriptive label that identifies the adapter in debugging output.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(${"OpenDocumentEntity"})"
    }
}
