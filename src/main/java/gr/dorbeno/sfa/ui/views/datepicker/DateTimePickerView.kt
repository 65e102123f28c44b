/*
 * Wraps a platform DatePicker that starts at the given date and sends the listener a copy of one
 * shared Calendar each time the day changes.
 */
package gr.dorbeno.sfa.ui.views.datepicker

import android.content.Context
import android.widget.DatePicker
import android.widget.FrameLayout

import java.util.Calendar
import java.util.Date

/**
 * A date picker view that reports the day the user picks, starting at [date].
 */
class DateTimePickerView(context: Context, date: Date) : FrameLayout(context) {
    private var listener: OnDateSelectedListener? = null

    fun interface OnDateSelectedListener {
        fun onDateSelected(calendar: Calendar)
    }

    init {
        val calendar = Calendar.getInstance().apply { time = date }
        val picker = DatePicker(context)
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) { _, year, month, day ->
            calendar.set(year, month, day)
            // The copy means a listener can hold on to it, and later picks will not change it.
            listener?.onDateSelected(calendar.clone() as Calendar)
        }
        addView(picker)
    }

    fun setOnDateSelectedListener(listener: OnDateSelectedListener?) {
        this.listener = listener
    }
}
