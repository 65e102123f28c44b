package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Top-level wrapper holding the full list of SyncIgnore entries.
 */
@JsonClass(generateAdapter = true)
data class SyncIgnores(
    @Json(name = "ignored") val ignored: List<SyncIgnore>,
)
