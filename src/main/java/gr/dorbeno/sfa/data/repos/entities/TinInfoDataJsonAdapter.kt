/*
 * Reads and writes TinInfoData as a JSON object through Moshi. fromJson matches each key against a
 * fixed table of names, stores each value in its own local variable, and builds the data class
 * only after the closing brace, so keys may come in any order. toJson writes all sixteen keys in
 * one fixed order. Two delegate adapters, taken from the Moshi instance at construction, do the
 * value-level work: one for booleans and one for nullable strings.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * The Moshi instance is used only to look up the delegate adapters below; it is not kept.
 */
class TinInfoDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TinInfoData>() {
    /**
     * selectName returns a key's position in this list, and the when branches in fromJson rely on
     * it: "fax" is index 2, so it lands in the fax variable. A new key must be added here and
     * given a matching branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("active",
        "distinctiveTitle", "fax", "name", "phone", "postalCode", "profession", "professionId",
        "region", "street", "streetNumber", "taxOfficeCode", "taxOfficeId", "tin", "endDate",
        "outOfDate")

    /**
     * Used for both active and outOfDate; in fromJson, a null result from it becomes an
     * unexpectedNull error at the call site.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "active")

    /**
     * Shared by all fourteen string fields, so each may be null in both directions.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "distinctiveTitle")

    override fun toString(): String {
        return "GeneratedJsonAdapter(${"TinInfoData"})"
    }

    override fun fromJson(reader: JsonReader): TinInfoData {
        // The two Booleans start as null so that a missing key can be told apart from a JSON
        // false.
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
        var outOfDate: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns -1 for any key not in options, and otherwise its index.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well keeps the reader positioned at the next key.
                    reader.skipValue()
                }
                // An explicit JSON null for active fails here, while an absent key fails later
                // when the object is built.
                0 -> active = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("active",
                        "active", reader)
                // String fields accept JSON null and stay null when their key is absent.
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
                15 -> outOfDate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "outOfDate", "outOfDate", reader)
            }
        }
        // Consumes the closing brace before construction, so the reader is left just past this
        // object.
        reader.endObject()
        // Only active and outOfDate are required; for input {"tin":"1"} this throws
        // missingProperty for active.
        return TinInfoData(
                active = active ?: throw Util.missingProperty("active", "active", reader),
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
                endDate = endDate,
                outOfDate = outOfDate ?: throw Util.missingProperty("outOfDate", "outOfDate",
                        reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: TinInfoData?) {
        // A null value is rejected here; callers must use nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written even when its string is null; whether such a null is emitted
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("active")
        booleanAdapter.toJson(writer, value.active)
        writer.name("distinctiveTitle")
        nullableStringAdapter.toJson(writer, value.distinctiveTitle)
        writer.name("fax")
        nullableStringAdapter.toJson(writer, value.fax)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value.phone)
        writer.name("postalCode")
        nullableStringAdapter.toJson(writer, value.postalCode)
        writer.name("profession")
        nullableStringAdapter.toJson(writer, value.profession)
        writer.name("professionId")
        nullableStringAdapter.toJson(writer, value.professionId)
        writer.name("region")
        nullableStringAdapter.toJson(writer, value.region)
        writer.name("street")
        nullableStringAdapter.toJson(writer, value.street)
        writer.name("streetNumber")
        nullableStringAdapter.toJson(writer, value.streetNumber)
        writer.name("taxOfficeCode")
        nullableStringAdapter.toJson(writer, value.taxOfficeCode)
        writer.name("taxOfficeId")
        nullableStringAdapter.toJson(writer, value.taxOfficeId)
        writer.name("tin")
        nullableStringAdapter.toJson(writer, value.tin)
        writer.name("endDate")
        nullableStringAdapter.toJson(writer, value.endDate)
        writer.name("outOfDate")
        // outOfDate comes last, matching its position in options.
        booleanAdapter.toJson(writer, value.outOfDate)
        writer.endObject()
    }
}
