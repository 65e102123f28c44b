/*
 * Pairs a UUID with a label so the item can travel through a Parcel: writeToParcel writes the id
 * as a Serializable and then the text, and CREATOR reads them back in that order.
 */
package gr.dorbeno.sfa.activities.main.model

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class SpinnerItem(val id: UUID, val text: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(text)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpinnerItem> = object : Parcelable.Creator<SpinnerItem> {
            override fun createFromParcel(parcel: Parcel) =
                SpinnerItem(parcel.readSerializable() as UUID, parcel.readString() ?: "")

            override fun newArray(size: Int): Array<SpinnerItem?> = arrayOfNulls(size)
        }
    }
}
