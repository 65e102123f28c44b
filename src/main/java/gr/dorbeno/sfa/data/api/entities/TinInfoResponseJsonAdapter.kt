/*
 * Converts a TinInfoResponse JSON object to and from the data class with Moshi's streaming reader
 * and writer. fromJson walks the object key by key, routes each known key by its index in options
 * to one of fifteen locals, skips the rest and builds the result after the closing brace. No
 * property is required, so every local passes straight into the constructor. toJson writes all
 * fifteen keys back in the same order as options.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Auto-generated JSON adapter for [TinInfoResponse]. Fields not in the incoming JSON are left null
 * instead of failing.
 */
class TinInfoResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TinInfoResponse>() {
    /**
     * Positions here are the when indices in fromJson: TIN is 13 and EndDate 14, so inserting a
     * name before them means shifting every later branch.
     */
    private val options = JsonReader.Options.of(
        "Active", "DistinctiveTitle", "Fax", "Name", "Phone", "PostalCode", "Profession", "ProfessionId",
        "Region", "Street", "StreetNumber", "TaxOfficeCode", "TaxOfficeId", "TIN", "EndDate"
    )!!

    /**
     * Active uses the boxed Boolean type so that a JSON null becomes null rather than failing.
     */
    private val nullableBooleanAdapter = moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "active")
    /**
     * One nullable string adapter serves all fourteen string fields; its distinctiveTitle label
     * does not limit it to that field.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "distinctiveTitle")

    override fun toString(): String = "GeneratedJsonAdapter(TinInfoResponse)"

    /**
     * Locals start at null, so an empty object {} yields an instance with all fifteen properties
     * null, and a key given twice keeps its later value.
     */
    override fun fromJson(reader: JsonReader): TinInfoResponse {
        var active: Boolean? = null
        var distinctiveTitle: String? = null
        var fax: String? = null
        var name: String? = null
        var phone: String? = null
        var postalCode: String? = null
        var profession: String? = null
        var professionId: String? = null
        var region: String? = null
        var street: String? = null
        var streetNumber: String? = null
        var taxOfficeCode: String? = null
        var taxOfficeId: String? = null
        var tin: String? = null
        var endDate: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // For {"TIN":"x","Active":true}, selectName returns 13 and then 0, filling tin and
                // active while every other property stays null.
                0 -> active = nullableBooleanAdapter.fromJson(reader)
                1 -> distinctiveTitle = nullableStringAdapter.fromJson(reader)
                2 -> fax = nullableStringAdapter.fromJson(reader)
                3 -> name = nullableStringAdapter.fromJson(reader)
                4 -> phone = nullableStringAdapter.fromJson(reader)
                5 -> postalCode = nullableStringAdapter.fromJson(reader)
                6 -> profession = nullableStringAdapter.fromJson(reader)
                7 -> professionId = nullableStringAdapter.fromJson(reader)
                8 -> region = nullableStringAdapter.fromJson(reader)
                9 -> street = nullableStringAdapter.fromJson(reader)
                10 -> streetNumber = nullableStringAdapter.fromJson(reader)
                11 -> taxOfficeCode = nullableStringAdapter.fromJson(reader)
                12 -> taxOfficeId = nullableStringAdapter.fromJson(reader)
                13 -> tin = nullableStringAdapter.fromJson(reader)
                14 -> endDate = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // A name missing from options gives -1; its name and full value, nested
                    // objects included, are skipped so unknown keys do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Nothing is validated here, so a response without TIN still builds an object with tin
        // null.
        return TinInfoResponse(
            active = active,
            distinctiveTitle = distinctiveTitle,
            fax = fax,
            name = name,
            phone = phone,
            postalCode = postalCode,
            profession = profession,
            professionId = professionId,
            region = region,
            street = street,
            streetNumber = streetNumber,
            taxOfficeCode = taxOfficeCode,
            taxOfficeId = taxOfficeId,
            tin = tin,
            endDate = endDate
        )
    }

    override fun toJson(writer: JsonWriter, value: TinInfoResponse?) {
        // A null instance is refused instead of written as JSON null; nullSafe() adds that.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the order of options, one name call before each value, through the
        // same adapters that fromJson reads with.
        writer.beginObject()
        writer.name("Active")
        nullableBooleanAdapter.toJson(writer, value.active)
        writer.name("DistinctiveTitle")
        nullableStringAdapter.toJson(writer, value.distinctiveTitle)
        writer.name("Fax")
        nullableStringAdapter.toJson(writer, value.fax)
        writer.name("Name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("Phone")
        nullableStringAdapter.toJson(writer, value.phone)
        writer.name("PostalCode")
        nullableStringAdapter.toJson(writer, value.postalCode)
        writer.name("Profession")
        nullableStringAdapter.toJson(writer, value.profession)
        writer.name("ProfessionId")
        nullableStringAdapter.toJson(writer, value.professionId)
        writer.name("Region")
        nullableStringAdapter.toJson(writer, value.region)
        writer.name("Street")
        nullableStringAdapter.toJson(writer, value.street)
        writer.name("StreetNumber")
        nullableStringAdapter.toJson(writer, value.streetNumber)
        writer.name("TaxOfficeCode")
        nullableStringAdapter.toJson(writer, value.taxOfficeCode)
        writer.name("TaxOfficeId")
        nullableStringAdapter.toJson(writer, value.taxOfficeId)
        writer.name("TIN")
        nullableStringAdapter.toJson(writer, value.tin)
        writer.name("EndDate")
        nullableStringAdapter.toJson(writer, value.endDate)
        writer.endObject()
    }
}
