/*
 * Immutable appointment that implements DayEvent, so code typed against DayEvent can use it
 * directly; each of its ten properties overrides a DayEvent member.
 */
package gr.dorbeno.sfa.activities.main.model

import gr.dorbeno.sfa.ui.dayview.DayEvent
import gr.dorbeno.sfa.ui.dayview.DayTime

/**
 * Priority is the only nullable field, and copy and equality cover all fields.
 */
data class Appointment(override val id: String, override val title: String, override val subtitle: String, override val from: DayTime,
                       override val to: DayTime,
                       override val color: Int, override val cancelled: Boolean, override val priority: Int?,
                       override val finished: Boolean,
                       override val icon: Int) : DayEvent
