/*
 * Holds one work shift log record, whose capitalized property names serve as JSON keys in the
 * Moshi adapter generated from the annotation.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonClass
import java.util.UUID

@JsonClass(generateAdapter = true)
data class ShiftEntity(
    val WorkShiftLogId: UUID,
    val ResourceId: UUID,
    val Start: String,
    val Finish: String? = null,
    val TransportMeansId: UUID? = null,
    val MilageStart: Int,
    val MilageFinish: Int? = null,
    val Notes: String = "",
    val CoordinatesStart: String?,
    val CoordinatesFinish: String? = null
)
