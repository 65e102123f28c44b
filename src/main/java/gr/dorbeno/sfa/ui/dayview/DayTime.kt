/*
 * Orders hour-minute pairs by hour first, then by minute.
 */
package gr.dorbeno.sfa.ui.dayview

data class DayTime(val hour: Int, val minute: Int) : Comparable<DayTime> {

    override fun compareTo(other: DayTime): Int = compareValuesBy(this, other, { it.hour }, { it.minute })
}
