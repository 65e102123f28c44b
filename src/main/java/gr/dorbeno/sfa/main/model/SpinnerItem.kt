/*
 * Pairs a UUID with display text and makes it Parcelable by hand, writing the id as a Serializable
 * and then the text.
 */
package gr.dorbeno.sfa.main.model

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class SpinnerItem(val id: UUID, val text: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeSerializable(id)
            writeString(text)
        }
    }

    companion object CREATOR : Parcelable.Creator<SpinnerItem> {
        /**
         * Reads must follow the write order in writeToParcel: id first, then text.
         */
        override fun createFromParcel(parcel: Parcel) = SpinnerItem(parcel.readSerializable() as UUID, parcel.readString())

        override fun newArray(size: Int): Array<SpinnerItem?> = arrayOfNulls(size)
    }
}
