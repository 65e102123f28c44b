/*
 * Holds one Moshi-mapped policy rule, with JSON names given by @Json. Priority and RuleOrder must
 * be JSON numbers that fit in an Int. RuleDescription alone may be null or absent; every other
 * field is required and non-null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ComPolicyResponse(
    @Json(name = "ItemCode") val itemCode: String,
    @Json(name = "ItcpID") val itcpID: String,
    @Json(name = "DscnID") val dscnID: String,
    @Json(name = "DrulID") val drulID: String,
    @Json(name = "Scenario") val scenario: String,
    @Json(name = "RuleDescription") val ruleDescription: String?,
    @Json(name = "Priority") val priority: Int,
    @Json(name = "RuleOrder") val ruleOrder: Int,
    @Json(name = "OfferInfo") val offerInfo: String
)
