package gr.dorbeno.sfa.data.api.entities

import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

/**
 * JSON keys come from the Json annotations, so renaming a Kotlin property leaves the wire format
 * unchanged; SyncAllProfiles is optional and defaults to false.
 */
@Keep
@JsonClass(generateAdapter = true)
@Parcelize
data class GalaxyEntity(
    @Json(name = "Name")
    val name: String,
    @Json(name = "GlxEntityName")
    val entityName: String,
    @Json(name = "PageSize")
    val pageSize: Int,
    @Json(name = "SyncAllProfiles")
    val perProfile: Boolean = false
):Parcelable
