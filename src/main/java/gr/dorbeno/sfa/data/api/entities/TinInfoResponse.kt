/*
 * Holds fifteen nullable properties, each bound by @Json to its JSON key, so any key may be absent
 * or null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter, Moshi uses TinInfoResponseJsonAdapter for this class; professionId and
 * taxOfficeId are var, so unlike the rest they can be reassigned after parsing.
 */
@JsonClass(generateAdapter = true)
data class TinInfoResponse(
    @Json(name = "Active") val active: Boolean?,
    @Json(name = "DistinctiveTitle") val distinctiveTitle: String?,
    @Json(name = "Fax") val fax: String?,
    @Json(name = "Name") val name: String?,
    @Json(name = "Phone") val phone: String?,
    @Json(name = "PostalCode") val postalCode: String?,
    @Json(name = "Profession") val profession: String?,
    @Json(name = "ProfessionId") var professionId: String?,
    @Json(name = "Region") val region: String?,
    @Json(name = "Street") val street: String?,
    @Json(name = "StreetNumber") val streetNumber: String?,
    @Json(name = "TaxOfficeCode") val taxOfficeCode: String?,
    @Json(name = "TaxOfficeId") var taxOfficeId: String?,
    @Json(name = "TIN") val tin: String?,
    @Json(name = "EndDate") val endDate: String?
)
