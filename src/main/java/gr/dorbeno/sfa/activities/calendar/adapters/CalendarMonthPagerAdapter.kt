/*
 * Pages through months: 1000 pages with page 500 as the current month, so page 499 is last month
 * and page 501 next month.
 */
package gr.dorbeno.sfa.activities.calendar.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import gr.dorbeno.sfa.activities.calendar.fragments.CalendarMonthViewFragment
import java.util.Calendar

internal class CalendarMonthPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return 1000
    }

    override fun getItem(position: Int): Fragment {
        val c = Calendar.getInstance()
        // Day 1 exists in every month, so stepping months from it cannot be cut short by month
        // length.
        c.set(Calendar.DATE, 1)
        c.add(Calendar.MONTH, position - 500)
        val month = c.get(Calendar.MONTH)
        val year = c.get(Calendar.YEAR)

        return CalendarMonthViewFragment.newInstance(month, year)
    }

}
