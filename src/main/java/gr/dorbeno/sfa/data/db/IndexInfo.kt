/*
 * Holds one index description: a required name and column list, plus a uniqueness flag defaulting
 * to false.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IndexInfo(
        @Json(name = "Name")
        val name: String,

        @Json(name = "IsUnique")
        val isUnique: Boolean = false,

        @Json(name = "Columns")
        val columns: List<String>

)
