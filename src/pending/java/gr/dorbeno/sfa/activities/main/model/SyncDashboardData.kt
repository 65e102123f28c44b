package gr.dorbeno.sfa.activities.main.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field is an already formatted string, ready to display and to put in a Bundle without
 * conversion.
 */
@Parcelize
data class SyncDashboardData(
    val lastSync: String,
    val lastImages: String,
    val dbSize: String,
    val uploadInfo: String,
    val pendingInfo: String,
    val deviceName: String,
    val userName: String
) : Parcelable
