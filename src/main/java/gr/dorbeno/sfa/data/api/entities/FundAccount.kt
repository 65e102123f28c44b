/*
 * Pairs an account id with its category, read by a Moshi-generated adapter from the JSON keys
 * "Category" and "AccountId".
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FundAccount(
    @Json(name = "Category")
    val category: String,
    @Json(name = "AccountId")
    val accountId: String
)
