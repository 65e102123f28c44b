/*
 * Converts between JSON objects and ComPolicyParams with Moshi, mapping six capitalized JSON keys
 * to the class's six required strings. fromJson reads the object in one pass: it matches each key
 * against options and holds values in locals until the object ends, then builds the result. toJson
 * writes the same keys in the same order. Both directions share one String adapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ComPolicyParamsJsonAdapter(moshi: Moshi) : JsonAdapter<ComPolicyParams>() {

    /**
     * Each name's position in this list is the case number that fromJson's when branches on, so
     * reordering or inserting names means renumbering those branches too.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("CompCode", "ItemCode", "CustCode", "EntryType", "Date", "WrhsCode")

    /**
     * The single String adapter used for every field in both directions.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "compCode")

    override fun toString(): String = "GeneratedJsonAdapter(ComPolicyParams)"

    /**
     * Keys may arrive in any order, and a repeated key overwrites the earlier value. A key present
     * with a JSON null value fails at once through unexpectedNull. A key that is absent is caught
     * only after endObject, through missingProperty.
     */
    override fun fromJson(reader: JsonReader): ComPolicyParams {
        var compCode: String? = null
        var itemCode: String? = null
        var custCode: String? = null
        var entryType: String? = null
        var date: String? = null
        var wrhsCode: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the key's index in options, for example 4 for "Date", or -1 when
            // the key is not listed.
            when (reader.selectName(options)) {
                0 -> {
                    compCode = stringAdapter.fromJson(reader)
                    if (compCode == null) throw Util.unexpectedNull("compCode", "CompCode", reader)
                }
                1 -> {
                    itemCode = stringAdapter.fromJson(reader)
                    if (itemCode == null) throw Util.unexpectedNull("itemCode", "ItemCode", reader)
                }
                2 -> {
                    custCode = stringAdapter.fromJson(reader)
                    if (custCode == null) throw Util.unexpectedNull("custCode", "CustCode", reader)
                }
                3 -> {
                    entryType = stringAdapter.fromJson(reader)
                    if (entryType == null) throw Util.unexpectedNull("entryType", "EntryType", reader)
                }
                4 -> {
                    date = stringAdapter.fromJson(reader)
                    if (date == null) throw Util.unexpectedNull("date", "Date", reader)
                }
                5 -> {
                    wrhsCode = stringAdapter.fromJson(reader)
                    if (wrhsCode == null) throw Util.unexpectedNull("wrhsCode", "WrhsCode", reader)
                }
                -1 -> {
                    // Unlisted keys are skipped along with their whole value, so extra fields in
                    // the input are ignored rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The checks run in this order, so an object lacking both CompCode and Date reports only
        // CompCode.
        if (compCode == null) throw Util.missingProperty("compCode", "CompCode", reader)
        if (itemCode == null) throw Util.missingProperty("itemCode", "ItemCode", reader)
        if (custCode == null) throw Util.missingProperty("custCode", "CustCode", reader)
        if (entryType == null) throw Util.missingProperty("entryType", "EntryType", reader)
        if (date == null) throw Util.missingProperty("date", "Date", reader)
        if (wrhsCode == null) throw Util.missingProperty("wrhsCode", "WrhsCode", reader)

        return ComPolicyParams(compCode, itemCode, custCode, entryType, date, wrhsCode)
    }

    override fun toJson(writer: JsonWriter, value: ComPolicyParams?) {
        // Null is refused here; a caller needing nullable output must use this adapter's
        // nullSafe() wrapper.
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("CompCode"); stringAdapter.toJson(writer, value.compCode)
        writer.name("ItemCode"); stringAdapter.toJson(writer, value.itemCode)
        writer.name("CustCode"); stringAdapter.toJson(writer, value.custCode)
        writer.name("EntryType"); stringAdapter.toJson(writer, value.entryType)
        writer.name("Date"); stringAdapter.toJson(writer, value.date)
        writer.name("WrhsCode"); stringAdapter.toJson(writer, value.wrhsCode)
        writer.endObject()
    }
}
