package gr.dorbeno.sfa.data.repos.entities

import gr.dorbeno.sfa.ui.dayview.DayTime
import java.util.Date

/**
 * An appointment row as the calendar shows it; day holds the date only, timeFrom and timeTo the time only.
 */
data class AppointmentData(
    val id: String,
    val title: String,
    val subTitle: String,
    val shortTitle: String,
    val shortSubTitle: String,
    val day: Date,
    val timeFrom: DayTime,
    val timeTo: DayTime,
    val cancelled: Boolean,
    val finished: Boolean,
    val priority: Int?,
    val color: Int,
    val icon: Int
)
