package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.UUID

/**
 * A work shift as the app keeps it; only the id is required, the rest is filled as the shift goes on.
 */
@JsonClass(generateAdapter = true)
data class ShiftData(
    val id: UUID,
    val start: Date? = null,
    val end: Date? = null,
    val mileageStart: Int? = null,
    val mileageEnd: Int? = null,
    val transportId: UUID? = null,
    val notes: String? = null,
    val locStartLng: Float? = null,
    val locStartLat: Float? = null,
    val locEndLng: Float? = null,
    val locEndLat: Float? = null
)
