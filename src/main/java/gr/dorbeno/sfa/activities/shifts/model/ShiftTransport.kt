/*
 * Transport option with a UUID; toString returns just its description for display.
 */
package gr.dorbeno.sfa.activities.shifts.model

import java.util.UUID

data class ShiftTransport(val id: UUID, val description: String) {
        override fun toString(): String = description
    }
