/*
 * Immutable data holder for one agenda row; priority may be null, and equality compares all nine
 * fields.
 */
package gr.dorbeno.sfa.activities.main.model

import gr.dorbeno.sfa.ui.dayview.DayTime
import java.util.Date

data class AgendaItem(val id: String, val title: String, val subTitle: String, val date: Date, val from: DayTime, val to: DayTime,
                      val color: Int, val strikeThrough: Boolean, val priority: Int?)
