/*
 * Carries one open-document result across an Android Parcel. writeToParcel and createFromParcel
 * must keep the same field order: two strings, then the category as an int flag, then the value as
 * plain text.
 */
package gr.dorbeno.sfa.screens.document.model

import android.os.Parcel
import android.os.Parcelable

import java.math.BigDecimal

data class OpenDocumentsResult(
        val lineId: String,
        val id: String,
        val category: Boolean,
        val value: BigDecimal
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lineId)
        parcel.writeString(id)
        parcel.writeInt(if (category) 1 else 0)
        // Written as text so the exact scale survives.
        parcel.writeString(value.toPlainString())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<OpenDocumentsResult> {
        /**
         * Missing strings fall back to empty text and a missing value to zero; only the int 1
         * restores category as true.
         */
        override fun createFromParcel(parcel: Parcel): OpenDocumentsResult = OpenDocumentsResult(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readInt() == 1,
                BigDecimal(parcel.readString() ?: "0")
        )

        override fun newArray(size: Int): Array<OpenDocumentsResult?> = arrayOfNulls(size)
    }
}
