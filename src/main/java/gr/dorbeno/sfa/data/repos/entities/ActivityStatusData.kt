/*
 * Holds one activity status, with its id, class, code, description and order number, and carries
 * it through a Parcel. writeToParcel writes the five fields in declaration order, and Creator
 * reads them back in that same order. toString returns only the description, so a list or adapter
 * that shows the object shows that text.
 */
package gr.dorbeno.sfa.data.repos.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * A status an activity can be moved to; travels as a Parcelable in a dialog's payload.
 */
data class ActivityStatusData(
    val statusId: String,
    val statusClassId: Int,
    val code: String,
    val description: String,
    val orderNo: Int
) : Parcelable {

    val id: String get() = statusId

    val classId: Int get() = statusClassId

    override fun toString(): String = description

    override fun describeContents(): Int = 0

    /**
     * Field order must match createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(statusId)
        parcel.writeInt(statusClassId)
        parcel.writeString(code)
        parcel.writeString(description)
        parcel.writeInt(orderNo)
    }

    class Creator : Parcelable.Creator<ActivityStatusData> {
        /**
         * Strings come back as empty rather than null when the parcel holds null, so the non-null
         * constructor parameters always get a value.
         */
        override fun createFromParcel(source: Parcel) = ActivityStatusData(
                source.readString() ?: "",
                source.readInt(),
                source.readString() ?: "",
                source.readString() ?: "",
                source.readInt())

        override fun newArray(size: Int): Array<ActivityStatusData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityStatusData> = Creator()
    }
}
