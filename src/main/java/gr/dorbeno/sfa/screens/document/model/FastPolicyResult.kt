/*
 * Carries the chosen rule and scenario ids, plus an optional bundle, and can be written to and
 * rebuilt from a Parcel.
 */
package gr.dorbeno.sfa.screens.document.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class FastPolicyResult(
    val drulID: String?,
    val dscnID: String?,
    val payload: Bundle? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(drulID)
        parcel.writeString(dscnID)
        parcel.writeBundle(payload)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FastPolicyResult> {
        /**
         * Reads the fields in the same order that writeToParcel writes them; changing only one of
         * the two orders would swap or corrupt the values.
         */
        override fun createFromParcel(parcel: Parcel): FastPolicyResult {
            return FastPolicyResult(
                parcel.readString(),
                parcel.readString(),
                parcel.readBundle()
            )
        }

        override fun newArray(size: Int): Array<FastPolicyResult?> {
            return arrayOfNulls(size)
        }
    }
}
