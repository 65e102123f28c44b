/*
 * Carries a calendar activity type, made of a description, an integer id and a path, between
 * Android components as a Parcelable. writeToParcel and the Creator must use the same field order.
 */
package gr.dorbeno.sfa.activities.main.model

import android.os.Parcel
import android.os.Parcelable

data class CalendarActivityType(val description: String, val id: Int, val path: String) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CalendarActivityType> = Creator()
    }

    class Creator : Parcelable.Creator<CalendarActivityType> {
        override fun createFromParcel(inParcel: Parcel): CalendarActivityType {
            // Reads happen in the order they were written: string, int, string. The !! throws if a
            // null string is read back.
            return CalendarActivityType(inParcel.readString()!!, inParcel.readInt(), inParcel.readString()!!)
        }

        override fun newArray(size: Int): Array<CalendarActivityType?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * String templates and any toString-based display show only the description.
     */
    override fun toString(): String {
        return description
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(description)
        parcel.writeInt(id)
        parcel.writeString(path)
    }

}
