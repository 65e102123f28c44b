package gr.dorbeno.sfa.activities.main.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.UUID

/**
 * Parcelable so a selected item can be kept in a Bundle; the UUID, not the text, identifies the
 * item.
 */
@Parcelize
data class SpinnerItem(val id: UUID, val text: String) : Parcelable
