/*
 * Shows one month as a fixed grid of 42 day cells, built from the month and year held in the
 * fragment arguments, and lists the shared view model's appointments under their days.
 * initializeView builds the day cells and the adapter. Clicks on a day go back to the view model.
 * Each appointments update from the observer is grouped by day and handed to that same adapter, so
 * updateAppointments depends on initializeView having set it.
 */
package gr.dorbeno.sfa.activities.calendar.fragments

import android.os.Bundle
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.adapters.CalendarMonthViewAdapter
import gr.dorbeno.sfa.activities.calendar.adapters.MonthLayoutManager
import gr.dorbeno.sfa.activities.calendar.models.CalendarAppointment
import gr.dorbeno.sfa.activities.calendar.models.MonthDay
import gr.dorbeno.sfa.activities.calendar.models.MonthDayAppointments
import gr.dorbeno.sfa.activities.calendar.viewmodels.CalendarViewModel
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.utils.date.toStartOfDay
import gr.dorbeno.sfa.utils.date.toStartOfWeek
import gr.dorbeno.sfa.utils.date.toString
import java.util.Calendar
import java.util.Date

/**
 * One page of the month pager: a 6 x 7 grid of days (Monday first) of the month given in the
 * arguments, with the appointments of the shared [CalendarViewModel] under each day.
 */
class CalendarMonthViewFragment : CoreFragment<CalendarViewModel>() {

    override val layout: Int = R.layout.fragment_calendar_month_view

    /**
     * Both lazy lookups search the fragment's view on first use, so they may only be read once the
     * view exists.
     */
    private val title by lazy { requireView().findViewById<TextView>(R.id.calendar_month_view_title) }
    private val grid by lazy { requireView().findViewById<RecyclerView>(R.id.calendar_month_view_days) }

    /**
     * Read from the arguments on every access. The month is zero based, as newInstance documents.
     */
    private val month: Int get() = requireArguments().getInt(MONTH)
    private val year: Int get() = requireArguments().getInt(YEAR)

    private lateinit var adapter: CalendarMonthViewAdapter

    override fun initializeView(state: Bundle?) {
        // clear() drops the current time fields, so first is midnight of the 1st and its date
        // compares equal to other start-of-day dates.
        val first = Calendar.getInstance().apply {
            clear()
            set(year, month, 1)
        }.time
        title.text = first.toString("MMMM yyyy")
        adapter = CalendarMonthViewAdapter(buildDays(first)) { vm.monthDayClicked(it) }
        // Seven columns, so each row of the 42 cells is one week.
        grid.layoutManager = MonthLayoutManager(requireContext(), DAYS_IN_WEEK)
        grid.adapter = adapter
    }

    override fun setUpObservers(vm: CalendarViewModel) {
        observe(vm.appointments) { updateAppointments(it) }
    }

    private fun buildDays(firstOfMonth: Date): List<MonthDay> {
        // Today is cut to its start of day because every grid date is also a start of day, and the
        // plain Date equality below needs both to match exactly.
        val today = Date().toStartOfDay()
        val c = Calendar.getInstance()
        // The grid starts at the start of the week that holds the 1st. Six rows of seven days
        // cover a month whose days spread over six weeks.
        c.time = firstOfMonth.toStartOfWeek().toStartOfDay()
        return (0 until DAYS_IN_GRID).map {
            val date = c.time
            // Leading and trailing days of the neighbouring months are marked as outside by
            // comparing their Calendar.MONTH with the argument.
            val day = MonthDay(date, date == today, c.get(Calendar.MONTH) == month)
            // Adding to DAY_OF_MONTH rolls over into the next month and year.
            c.add(Calendar.DAY_OF_MONTH, 1)
            day
        }
    }

    /**
     * Groups the appointments by their start of day; days without appointments get no entry.
     */
    private fun updateAppointments(appointments: List<CalendarAppointment>?) {
        // A null list counts as empty. groupBy keeps the days in the order they first appear in
        // the list.
        val grouped = (appointments ?: emptyList()).groupBy { it.date.toStartOfDay() }
        adapter.submitAppointments(grouped.map { MonthDayAppointments(it.key, it.value) })
    }

    companion object {
        const val TAG = "CalendarMonthViewFragment"
        private const val MONTH = "CalendarMonthViewFragment_month"
        private const val YEAR = "CalendarMonthViewFragment_year"
        private const val DAYS_IN_WEEK = 7
        private const val DAYS_IN_GRID = 42

        /**
         * @param month zero based month, as [Calendar.MONTH]
         */
        fun newInstance(month: Int, year: Int) = CalendarMonthViewFragment().apply {
            // The arguments bundle survives fragment re-creation, which is why month and year are
            // read back from it instead of being kept in fields.
            arguments = bundleOf(MONTH to month, YEAR to year)
        }
    }
}
