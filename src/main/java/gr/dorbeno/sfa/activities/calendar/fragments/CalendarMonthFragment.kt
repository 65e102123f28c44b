/*
 * Shows the calendar month view as pages from CalendarMonthPagerAdapter, which is built on the
 * child fragment manager. When observers are set up, the pager gets its adapter and opens at page
 * 500. The fragment also registers itself as the pager's page-change listener.
 */
package gr.dorbeno.sfa.activities.calendar.fragments

import androidx.viewpager.widget.ViewPager
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.adapters.CalendarMonthPagerAdapter
import gr.dorbeno.sfa.activities.calendar.viewmodels.CalendarViewModel
import gr.dorbeno.sfa.activities.core.CoreFragment

class CalendarMonthFragment : CoreFragment<CalendarViewModel>(), ViewPager.OnPageChangeListener {

    override val layout: Int = R.layout.fragment_calendar_month

    /**
     * Looked up lazily through requireView, so the first access must happen while the view exists.
     */
    private val pager by lazy {
        requireView().findViewById<ViewPager>(R.id.calendar_month_pager)
    }

    private val adapter by lazy {
        CalendarMonthPagerAdapter(childFragmentManager)
    }

    override fun setUpObservers(vm: CalendarViewModel) {
        pager.adapter = adapter
        // Set after the adapter is attached, because ViewPager ignores a current item set while it
        // has no adapter.
        pager.currentItem = 500
    }

    override fun setUpListeners() {
        pager.addOnPageChangeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        pager.clearOnPageChangeListeners()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    companion object {
        const val TAG = "CalendarMonthFragment"

        fun newInstance() = CalendarMonthFragment()
    }
}
