/*
 * Holds seven preformatted strings about sync state, database size, uploads, the device and the
 * user, and makes them Parcelable by writing each as a string in declaration order.
 */
package gr.dorbeno.sfa.main.model

import android.os.Parcel
import android.os.Parcelable

data class SyncDashboardData(
    val lastSync: String,
    val lastImages: String,
    val dbSize: String,
    val uploadInfo: String,
    val pendingInfo: String,
    val deviceName: String,
    val userName: String ) : Parcelable {

    override fun describeContents() = 0

    /**
     * The parcel carries no field names, only this order; createFromParcel reads the same seven
     * strings by position, so reordering, adding or removing a field means changing both methods
     * together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(lastSync)
            writeString(lastImages)
            writeString(dbSize)
            writeString(uploadInfo)
            writeString(pendingInfo)
            writeString(deviceName)
            writeString(userName)
        }
    }

    companion object CREATOR : Parcelable.Creator<SyncDashboardData> {
        override fun createFromParcel(parcel: Parcel) = SyncDashboardData(
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString() )

        override fun newArray(size: Int): Array<SyncDashboardData?> = arrayOfNulls(size)
    }
}
