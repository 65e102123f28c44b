/*
 * Holds a POS token response. Moshi maps the lowercase JSON keys onto these properties, for
 * example "uid" into receiptId. All seven properties are non-null, so a missing key fails parsing.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class POSTokenResult(
    @Json(name = "timestamp")
    val timeStamp: String,
    @Json(name = "signature")
    val signature: String,
    @Json(name = "amount")
    val amount: Double,
    @Json(name = "tradeentryid")
    val tradeEntryId: String,
    @Json(name = "uid")
    val receiptId: String,
    @Json(name = "efpid")
    val efpId: String,
    @Json(name = "workpostid")
    val workPostId: String,
)
