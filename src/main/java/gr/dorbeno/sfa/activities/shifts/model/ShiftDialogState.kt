/*
 * Immutable shift dialog state; only id is required, and defaults give an enabled start group,
 * hidden end group, empty text fields, no transport or locations, and saving disallowed.
 */
package gr.dorbeno.sfa.activities.shifts.model

import java.util.UUID

data class ShiftDialogState(
    val id: UUID,
    val enableStartGroup: Boolean = true,
    val showEndGroup: Boolean = false,
    val startDate: String = "",
    val endDate: String = "",
    val startMileage: String = "",
    val endMileage: String = "",
    val notes: String = "",
    val selectedTransportation: ShiftTransport? = null,
    val transportations: List<ShiftTransport> = emptyList(),
    val allowSave: Boolean = false,
    val locStart: Pair<Float, Float>? = null,
    val locEnd: Pair<Float, Float>? = null
)
