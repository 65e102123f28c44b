package gr.dorbeno.sfa.screens.details

import android.os.Bundle
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PickerItem(val key: String, val value: String, val payload: Bundle) : Parcelable {
    /**
     * Pickers showing the item via toString display its value, not the key.
     */
    override fun toString() = value
}
