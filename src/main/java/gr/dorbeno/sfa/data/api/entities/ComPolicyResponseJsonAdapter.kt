/*
 * Converts a ComPolicyResponse to and from a JSON object with nine capitalized keys, using one
 * shared adapter for each value type, all fetched once from the Moshi instance at construction.
 * fromJson matches each key to a position in options and fills a nullable local for it. Unknown
 * keys are skipped and explicit nulls are rejected, except for RuleDescription. Required keys that
 * never appeared are reported only after the whole object has been read. toJson writes the same
 * nine keys in the same fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ComPolicyResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ComPolicyResponse>() {
    /**
     * Each name's position is the branch number in fromJson's when; for example "Priority" is 6,
     * which fills priority. Reordering this list without renumbering the branches would put values
     * into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ItemCode", "ItcpID", "DscnID",
            "DrulID", "Scenario", "RuleDescription", "Priority", "RuleOrder", "OfferInfo")
    /**
     * One instance serves all eight non-null string fields, not just itemCode; the last argument
     * is only a label.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "itemCode")
    /**
     * Used only for RuleDescription, the one field allowed to be null or absent.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "ruleDescription")
    /**
     * Shared by Priority and RuleOrder.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType!!,
            emptySet(), "priority")

    override fun toString(): String {
        return StringBuilder(39).append("GeneratedJsonAdapter(").append("ComPolicyResponse")
                .append(')').toString()
    }

    override fun fromJson(reader: JsonReader): ComPolicyResponse {
        // Locals start as null so that null after the loop means the key was never seen; a key
        // repeated in the input keeps its last value.
        var itemCode: String? = null
        var itcpID: String? = null
        var dscnID: String? = null
        var drulID: String? = null
        var scenario: String? = null
        var ruleDescription: String? = null
        var priority: Int? = null
        var ruleOrder: Int? = null
        var offerInfo: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Both the name and its value must be consumed, or the reader would be left in
                    // the middle of an entry.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required key fails here with unexpectedNull, which
                // is a separate error from the key being absent.
                0 -> itemCode = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("itemCode", "ItemCode", reader)
                1 -> itcpID = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("itcpID", "ItcpID", reader)
                2 -> dscnID = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("dscnID", "DscnID", reader)
                3 -> drulID = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("drulID", "DrulID", reader)
                4 -> scenario = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("scenario", "Scenario", reader)
                // No null check here, so both null and absent give a null ruleDescription.
                5 -> ruleDescription = nullableStringAdapter.fromJson(reader)
                6 -> priority = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("priority", "Priority", reader)
                7 -> ruleOrder = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ruleOrder", "RuleOrder", reader)
                8 -> offerInfo = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("offerInfo", "OfferInfo", reader)
            }
        }
        reader.endObject()
        // The checks run left to right, so the first absent key is the one reported; for example,
        // an object holding only ItemCode fails on itcpID.
        return ComPolicyResponse(itemCode ?: throw Util.missingProperty("itemCode", "ItemCode",
                reader), itcpID ?: throw Util.missingProperty("itcpID", "ItcpID", reader),
                dscnID ?: throw Util.missingProperty("dscnID", "DscnID", reader), drulID
                ?: throw Util.missingProperty("drulID", "DrulID", reader), scenario
                ?: throw Util.missingProperty("scenario", "Scenario", reader), ruleDescription,
                priority ?: throw Util.missingProperty("priority", "Priority", reader), ruleOrder
                ?: throw Util.missingProperty("ruleOrder", "RuleOrder", reader), offerInfo
                ?: throw Util.missingProperty("offerInfo", "OfferInfo", reader))
    }

    override fun toJson(writer: JsonWriter, value: ComPolicyResponse?) {
        if (value == null) {
            // A null value is refused here; wrapping this adapter with nullSafe() handles nulls
            // before this method is called.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ItemCode")
        stringAdapter.toJson(writer, value.itemCode)
        writer.name("ItcpID")
        stringAdapter.toJson(writer, value.itcpID)
        writer.name("DscnID")
        stringAdapter.toJson(writer, value.dscnID)
        writer.name("DrulID")
        stringAdapter.toJson(writer, value.drulID)
        writer.name("Scenario")
        stringAdapter.toJson(writer, value.scenario)
        writer.name("RuleDescription")
        nullableStringAdapter.toJson(writer, value.ruleDescription)
        writer.name("Priority")
        intAdapter.toJson(writer, value.priority)
        writer.name("RuleOrder")
        intAdapter.toJson(writer, value.ruleOrder)
        writer.name("OfferInfo")
        stringAdapter.toJson(writer, value.offerInfo)
        writer.endObject()
    }
}
