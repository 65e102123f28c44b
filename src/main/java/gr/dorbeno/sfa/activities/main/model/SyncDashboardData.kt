/*
 * Bundles seven display strings for a sync dashboard so they can travel through a Parcel:
 * writeToParcel writes them in declaration order, and CREATOR rebuilds the object from the same
 * sequence.
 */
package gr.dorbeno.sfa.activities.main.model

import android.os.Parcel
import android.os.Parcelable

data class SyncDashboardData(
    val lastSync: String,
    val lastImages: String,
    val dbSize: String,
    val uploadInfo: String,
    val pendingInfo: String,
    val deviceName: String,
    val userName: String
) : Parcelable {

    override fun describeContents(): Int = 0

    // Read order in CREATOR must match this write order.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(lastSync, lastImages, dbSize, uploadInfo, pendingInfo, deviceName, userName).forEach {
            parcel.writeString(it)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SyncDashboardData> = object : Parcelable.Creator<SyncDashboardData> {
            override fun createFromParcel(parcel: Parcel): SyncDashboardData {
                // Reads exactly seven strings, one per property, and turns any null into empty
                // text; adding a property means changing this count, the index list below and the
                // write list together.
                val values = List(7) { parcel.readString() ?: "" }
                return SyncDashboardData(values[0], values[1], values[2], values[3], values[4], values[5], values[6])
            }

            override fun newArray(size: Int): Array<SyncDashboardData?> = arrayOfNulls(size)
        }
    }
}
