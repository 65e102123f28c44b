/*
 * Holds six non-null strings that Moshi reads and writes under the key named in each field
 * annotation; parsing fails if any key is missing or null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ComPolicyParams(
    @field:Json(name = "CompCode")
    val compCode: String,
    @field:Json(name = "ItemCode")
    val itemCode: String,
    @field:Json(name = "CustCode")
    val custCode: String,
    @field:Json(name = "EntryType")
    val entryType: String,
    @field:Json(name = "Date")
    val date: String,
    @field:Json(name = "WrhsCode")
    val wrhsCode: String
)
