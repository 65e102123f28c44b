/*
 * Shows an agenda as one row per date, each listing that day's appointments as child views. submit
 * swaps the backing list and lets DiffUtil, matching rows by date, dispatch the changes. The view
 * holder sets the date label, weekday and today highlight, then inflates one line per appointment
 * with its colour, strike-through and priority icon. A row click reports the row's date and an
 * appointment click reports that appointment's id through Listener.
 */
package gr.dorbeno.sfa.activities.calendar.adapters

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
import gr.dorbeno.sfa.activities.calendar.models.CalendarAgendaDateItems
import gr.dorbeno.sfa.activities.calendar.models.CalendarAgendaItem
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.textOnColor
import gr.dorbeno.sfa.utils.date.toStartOfDay
import gr.dorbeno.sfa.utils.date.toString
import java.util.Date

class CalendarAgendaAdapter(private val listener: Listener) :
    RecyclerView.Adapter<CalendarAgendaAdapter.CalendarAgendaViewHolder>() {

    private val agenda = mutableListOf<CalendarAgendaDateItems>()

    fun submit(newAgenda: List<CalendarAgendaDateItems>) {
        // Snapshot the old contents first: agenda is cleared and refilled in place, so without the
        // copy DiffUtil would compare the new list with itself and dispatch nothing.
        val oldList = agenda.toList()
        agenda.clear()
        agenda.addAll(newAgenda)

        // The new list handed to DiffUtil is agenda itself, which stays unchanged while the diff
        // is computed here.
        DiffUtil.calculateDiff(CalendarAgendaItemDiff(oldList, agenda)).dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarAgendaViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_calendar_agenda, parent, false)
        return CalendarAgendaViewHolder(v)
    }

    override fun onBindViewHolder(holder: CalendarAgendaViewHolder, position: Int) {
        holder.update(agenda[position])
    }

    override fun getItemCount(): Int = agenda.size

    inner class CalendarAgendaViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val date: TextView = v.findViewById(R.id.calendar_agenda_date)
        private val day: TextView = v.findViewById(R.id.calendar_agenda_day)
        private val appointments: LinearLayout = v.findViewById(R.id.calendar_agenda_lines)

        /**
         * Holds the currently bound date so the single click listener set in init reports the
         * right day after recycling; while null, before the first bind, clicks are ignored.
         */
        var agendaDate: Date? = null

        init {
            v.setOnClickListener { agendaDate?.let { listener.dayClicked(it) } }
        }

        fun update(agendaItem: CalendarAgendaDateItems) {
            agendaDate = agendaItem.date
            // Plain Date equality, so a row counts as today only if its date equals today's
            // start-of-day value exactly.
            val isToday = (Date().toStartOfDay() == agendaItem.date)

            // When the item's formatted year matches the current one, the year is left out of the
            // label.
            val longDate = if (Date().toString("yyyyy") == agendaItem.date.toString("yyyyy")) {
                agendaItem.date.toString("MMM dd")
            } else {
                agendaItem.date.toString("MMM dd yyyyy")
            }
            date.text = longDate

            if (isToday) {
                date.setTextColor(
                    itemView.context.getAttrColor(
                        R.attr.colorOnPrimary
                    )
                )

                date.setBackgroundColor(
                    itemView.context.getAttrColor(
                        R.attr.colorPrimary
                    )
                )
            } else {
                date.setTextColor(
                    itemView.context.getAttrColor(
                        R.attr.colorOnBackground
                    )
                )

                date.setBackgroundColor(Color.TRANSPARENT)
            }

            day.text = agendaItem.date.toString("EEEE")

            // Holders are recycled, so the previous binding's appointment views must be dropped or
            // they would pile up.
            appointments.removeAllViews()
            agendaItem.items.forEach {
                val item = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.list_item_calendar_agenda_appointment, appointments, false)
                val text = item.findViewById<TextView>(android.R.id.text1)
                val icon = item.findViewById<ImageView>(android.R.id.icon)

                // The flag is only ever added because each appointment view is freshly inflated,
                // so it starts without strike-through.
                if (it.cancelled) {
                    text.paintFlags = text.paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
                }

                text.setBackgroundColor(it.colorInt)
                text.setTextColor(text.context.textOnColor(it.colorInt))
                text.text = "${it.title}, ${it.subtitle}"
                // Here it is the appointment from the forEach, since the click lambda names its
                // own parameter _.
                text.setOnClickListener { _ -> listener.appointmentClicked(it.id) }

                // Priority 1 shows a down arrow, 3 an exclamation in the on-background colour, 4
                // an exclamation in the error colour; any other value, such as 2, hides the icon.
                when (it.priority) {
                    1 -> {
                        icon.visibility = View.VISIBLE
                        icon.setImageResource(R.drawable.ic_arrow_downward)
                        icon.setColorFilter(item.context.getAttrColor(R.attr.colorOnBackground))
                    }
                    3 -> {
                        icon.visibility = View.VISIBLE
                        icon.setImageResource(R.drawable.ic_exclamation)
                        icon.setColorFilter(item.context.getAttrColor(R.attr.colorOnBackground))
                    }
                    4 -> {
                        icon.visibility = View.VISIBLE
                        icon.setImageResource(R.drawable.ic_exclamation)
                        icon.setColorFilter(item.context.getAttrColor(R.attr.colorError))
                    }
                    else -> {
                        icon.visibility = View.GONE
                    }
                }

                appointments.addView(item)
            }
        }
    }

    /**
     * Rows are the same item when their dates match, so a date keeps its row, and contents differ
     * whenever the two entries are not equal under ==, which triggers a rebind.
     */
    private class CalendarAgendaItemDiff(
        val oldList: List<CalendarAgendaDateItems>,
        val newList: List<CalendarAgendaDateItems>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return (oldList[oldItemPosition].date == newList[newItemPosition].date)
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

    /**
     * Callbacks for taps: a whole day row, or a single appointment by its id.
     */
    interface Listener {
        fun dayClicked(day: Date)
        fun appointmentClicked(id: String)
    }
}
