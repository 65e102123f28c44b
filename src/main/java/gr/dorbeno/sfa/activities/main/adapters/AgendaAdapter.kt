/*
 * Shows appointments in a RecyclerView list, with one inflated row per item, and reports taps by
 * appointment id. Rows come from a ListAdapter whose AppointmentDiff matches entries by id and
 * then compares whole objects to find content changes. Each ViewHolder remembers the appointment
 * it last bound, so its click handler, set once in init, can send that id to the listener passed
 * to the constructor. Binding strikes through the titles of cancelled appointments, paints the row
 * in the appointment's colour and picks a priority icon.
 */
package gr.dorbeno.sfa.activities.main.adapters

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.Appointment
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.textOnColor

class AgendaAdapter(private val listener: (id: String) -> Unit) :
        ListAdapter<Appointment, AgendaAdapter.ViewHolder>(AppointmentDiff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_calendar_agenda_appointment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.update(getItem(position))
    }

    private class AppointmentDiff : DiffUtil.ItemCallback<Appointment>() {

        /**
         * A matching id marks the same appointment row, so a change in any other field becomes a
         * content update rather than a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItem: Appointment, newItem: Appointment): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Appointment, newItem: Appointment): Boolean {
            // This uses Appointment's equals, so what counts as a change depends on how
            // Appointment defines equality.
            return oldItem == newItem
        }

    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * This is null until the first bind, and the click handler ignores taps while it is null.
         */
        var item: Appointment? = null
        private val priority: ImageView
        private val appointment: TextView

        fun update(item: Appointment) {
            this.item = item
            // Holders are recycled, so the strike-through flag must be set and cleared explicitly
            // each time. Clearing only that bit keeps any other paint flags as they were.
            if (item.cancelled) {
                this.appointment.paintFlags = this.appointment.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                this.appointment.paintFlags = this.appointment.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            this.appointment.setBackgroundColor(item.color)
            // The text colour is chosen by textOnColor from the same colour as the background.
            this.appointment.setTextColor(this.appointment.context.textOnColor(item.color))
            this.appointment.text = item.title + ", " + item.subtitle
            // Priority 3 shows an exclamation mark in the normal foreground colour and 1 shows a
            // downward arrow. Priority 4 shows the exclamation mark in the error colour. Any other
            // value, such as 2, hides the icon.
            when (item.priority) {
                3 -> {
                    this.priority.visibility = View.VISIBLE
                    this.priority.setImageResource(R.drawable.ic_exclamation)
                    this.priority.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                }
                1 -> {
                    this.priority.visibility = View.VISIBLE
                    this.priority.setImageResource(R.drawable.ic_arrow_downward)
                    this.priority.setColorFilter(itemView.context.getAttrColor(R.attr.colorOnBackground))
                }
                4 -> {
                    this.priority.visibility = View.VISIBLE
                    this.priority.setImageResource(R.drawable.ic_exclamation)
                    this.priority.setColorFilter(itemView.context.getAttrColor(R.attr.colorError))
                }
                else -> {
                    // GONE, unlike INVISIBLE, keeps no space for the icon. The icon is hidden here
                    // because a recycled holder may still show an earlier row's icon.
                    this.priority.visibility = View.GONE
                }
            }
        }

        init {
            this.priority = v.findViewById(android.R.id.icon)
            this.appointment = v.findViewById(android.R.id.text1)
            // The listener is attached once per holder and reads item when the tap happens, so it
            // reports the appointment currently bound.
            v.setOnClickListener {
                item?.let {
                    this@AgendaAdapter.listener(it.id)
                }
            }
        }
    }
}
