/*
 * Renders a grid of calendar day cells from a fixed list of days and fills each cell with the
 * appointments for that day. The day list is set at construction and decides the item count.
 * Appointments arrive later through submitAppointments, which replaces the stored list and diffs
 * the old list against the new one, so only cells whose appointments changed are rebound. Binding
 * looks up a day's appointments and hands them to the view holder. The holder draws the date, the
 * cell colours and one inflated row per appointment, and reports taps back through dayClicked with
 * the bound day's date.
 */
package gr.dorbeno.sfa.activities.calendar.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.models.CalendarAppointment
import gr.dorbeno.sfa.activities.calendar.models.MonthDay
import gr.dorbeno.sfa.activities.calendar.models.MonthDayAppointments
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.textOnColor
import gr.dorbeno.sfa.utils.date.toString
import java.util.Date
import org.apache.commons.lang3.time.DateUtils

class CalendarMonthViewAdapter(private val days: List<MonthDay>, private val dayClicked: (Date) -> Unit) : RecyclerView.Adapter<CalendarMonthViewAdapter.CalendarMonthViewHolder>() {

    /**
     * Kept apart from days and replaced whole by submitAppointments; it starts empty, so cells
     * bound before the first submit show no appointments.
     */
    private val appointments: MutableList<MonthDayAppointments> = mutableListOf()

    fun submitAppointments(appointments: List<MonthDayAppointments>) {
        // The copy is taken before clearing because the diff needs the previous contents, and the
        // backing list is about to be overwritten.
        val old = this.appointments.toList()
        this.appointments.clear()
        this.appointments.addAll(appointments)
        val callback = CalendarMonthAppointmentDif(days, old, appointments)
        // Both lists have days.size items and every pair counts as the same item, so the diff
        // yields only change notifications, one per cell whose entry differs; adding a meeting on
        // the 14th rebinds that cell alone.
        DiffUtil.calculateDiff(callback).dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return days.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarMonthViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_calendar_month_view, parent, false)
        return CalendarMonthViewHolder(view)
    }

    override fun onBindViewHolder(holder: CalendarMonthViewHolder, position: Int) {
        val day = days[position]
        // Matching is by calendar day, so time of day is ignored. If several entries fall on that
        // day, the first one wins. A day with no entry gets an empty list, so its cell is cleared.
        val dayAppointments =
            appointments.firstOrNull { DateUtils.isSameDay(it.date, day.date) }?.appointments ?: emptyList()
        holder.update(day, dayAppointments)
    }

    inner class CalendarMonthViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val date: TextView by lazy { itemView.findViewById(R.id.calendar_month_view_date) }
        private val lines: LinearLayout by lazy { itemView.findViewById(R.id.calendar_month_view_lines) }
        /**
         * The day is stored at bind time so the single listener set in init reports whatever day
         * the recycled holder now shows. It is null until the first bind, and taps before then do
         * nothing.
         */
        private var day: MonthDay? = null

        init {
            itemView.setOnClickListener {
                day?.let { dayClicked.invoke(it.date) }
            }
        }

        fun update(day: MonthDay, appointments: List<CalendarAppointment>) {
            this.day = day
            date.text = day.date.toString("dd")
            val context = this.itemView.context
            // Each branch sets both the tint and the text colour, because a recycled holder keeps
            // whatever the previous day set.
            if (day.current) {
                date.backgroundTintList = ColorStateList.valueOf(context.getAttrColor(R.attr.colorPrimary))
                date.setTextColor(context.getAttrColor(R.attr.colorOnPrimary))
            } else {
                date.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                date.setTextColor(context.getAttrColor(R.attr.colorOnBackground))
            }
            // In-month days get the surface colour; days outside the shown month get the
            // background colour.
            itemView.setBackgroundColor(if (day.inMonth) context.getAttrColor(R.attr.colorSurface) else context.getAttrColor(R.attr.colorBackground))
            // Recycled holders still carry the rows of their previous day; without this clear,
            // rows would pile up across binds.
            lines.removeAllViews()
            appointments.forEach { appointment ->
                val view = LayoutInflater.from(context).inflate(R.layout.list_item_calendar_month_view_appointment, lines, false)

                val icon = view.findViewById<ImageView>(android.R.id.icon)
                val text = view.findViewById<TextView>(android.R.id.text1)

                // Each row is freshly inflated, so the strike-through flag only ever needs adding,
                // never clearing.
                if (appointment.cancelled) {
                    text.setPaintFlags(text.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
                }
                text.setBackgroundColor(appointment.colorInt)
                // The text colour is derived from the appointment's own colour so the title stays
                // readable on it.
                text.setTextColor(context.textOnColor(appointment.colorInt))
                text.text = appointment.title
                // Priority codes: 1 shows a down arrow, 3 and 4 an exclamation mark (4 in the error color)
                when (appointment.priority) {
                    1 -> {
                        icon.visibility = View.VISIBLE
                        icon.setImageResource(R.drawable.ic_arrow_downward)
                        icon.setColorFilter(view.context.getAttrColor(R.attr.colorOnBackground))
                    }
                    3 -> {
                        icon.visibility = View.VISIBLE
                        icon.setImageResource(R.drawable.ic_exclamation)
                        icon.setColorFilter(view.context.getAttrColor(R.attr.colorOnBackground))
                    }
                    4 -> {
                        icon.visibility = View.VISIBLE
                        icon.setImageResource(R.drawable.ic_exclamation)
                        icon.setColorFilter(view.context.getAttrColor(R.attr.colorError))
                    }
                    else -> {
                        // Priority 2 and any other value hide the icon; GONE rather than INVISIBLE
                        // means the icon takes no space in the row.
                        icon.visibility = View.GONE
                    }
                }
                lines.addView(view)
            }
        }
    }

    /**
     * Diffs by day position rather than by appointment entry: both sizes are days.size, and each
     * position is compared through the entry for that day.
     */
    private class CalendarMonthAppointmentDif(
        val days: List<MonthDay>,
        val oldList: List<MonthDayAppointments>,
        val newList: List<MonthDayAppointments>
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = days.size

        override fun getNewListSize() = days.size

        // The day cells never move; only their appointments change
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Lookup uses exact Date equality. A day with no entry gives null on that side, so a
            // day going from no entry to an entry counts as changed, while null on both sides
            // counts as unchanged.
            val appointments = oldList.firstOrNull { it.date == days[oldItemPosition].date }
            val newAppointments = newList.firstOrNull { it.date == days[newItemPosition].date }
            return appointments == newAppointments
        }
    }
}
