package gr.dorbeno.sfa.screens.document.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

import java.math.BigDecimal

/**
 * Parcelable so it can travel in a Bundle or Intent; every field must stay parcelable.
 */
@Parcelize
data class OpenDocumentsResult(
        val lineId: String,
        val id: String,
        val category: Boolean,
        val value: BigDecimal
) : Parcelable
