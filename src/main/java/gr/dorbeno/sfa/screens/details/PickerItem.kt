/*
 * A Parcelable key/value pair with an extra Bundle payload, displayed by its value text.
 */
package gr.dorbeno.sfa.screens.details

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class PickerItem(val key: String, val value: String, val payload: Bundle) : Parcelable {
    override fun toString() = value

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writing key, then value, then payload must match the read order in createFromParcel.
        dest.writeString(key)
        dest.writeString(value)
        dest.writeBundle(payload)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PickerItem> {
        /**
         * Null strings become empty and a missing bundle becomes an empty Bundle, so the restored
         * item never holds nulls.
         */
        override fun createFromParcel(source: Parcel): PickerItem =
                PickerItem(source.readString() ?: "", source.readString() ?: "",
                        source.readBundle(PickerItem::class.java.classLoader) ?: Bundle())

        override fun newArray(size: Int): Array<PickerItem?> = arrayOfNulls(size)
    }
}
