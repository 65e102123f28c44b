/*
 * Describes one entity to sync, read from the JSON keys Name, GlxEntityName, PageSize and
 * SyncAllProfiles, with SyncAllProfiles false when that key is absent. It is also Parcelable:
 * writeToParcel writes the four fields in order, and Creator reads them back in that same order.
 */
package gr.dorbeno.sfa.data.api.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class GalaxyEntity(
    @Json(name = "Name")
    val name: String,
    @Json(name = "GlxEntityName")
    val entityName: String,
    @Json(name = "PageSize")
    val pageSize: Int,
    @Json(name = "SyncAllProfiles")
    val perProfile: Boolean = false
):Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Field order must match createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(entityName)
        parcel.writeInt(pageSize)
        // The flag is written as the int 1 or 0, and createFromParcel treats any non-zero int as
        // true.
        parcel.writeInt(if (perProfile) 1 else 0)
    }

    class Creator : Parcelable.Creator<GalaxyEntity> {
        override fun createFromParcel(source: Parcel) = GalaxyEntity(
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readInt() != 0)

        override fun newArray(size: Int): Array<GalaxyEntity?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GalaxyEntity> = Creator()
    }
}
