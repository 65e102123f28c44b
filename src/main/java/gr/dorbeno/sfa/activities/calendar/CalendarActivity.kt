/*
 * Shows a calendar in four views (agenda, month, week, day) under a tab bar, driven by a
 * CalendarViewModel. Tab taps go to vm.tabSelected with the tab position, and executeCommand maps
 * each command to a tab index and a tagged fragment. Fragments are created once, then hidden and
 * shown rather than replaced.
 */
package gr.dorbeno.sfa.activities.calendar

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.commands.CalendarScreenCommand
import gr.dorbeno.sfa.activities.calendar.fragments.CalendarAgendaFragment
import gr.dorbeno.sfa.activities.calendar.fragments.CalendarDayFragment
import gr.dorbeno.sfa.activities.calendar.fragments.CalendarMonthFragment
import gr.dorbeno.sfa.activities.calendar.fragments.CalendarWeekFragment
import gr.dorbeno.sfa.activities.calendar.viewmodels.CalendarViewModel
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.util.Date

class CalendarActivity : CoreActivity<CalendarViewModel>(), TabLayout.OnTabSelectedListener {
    companion object {
        private const val TAG = "CalendarActivity"
        const val START_DATE = "CalendarActivity_start_date"
        const val NEW_ACTIVITIES = "CalendarActivity_new_activities"

        /**
         * Both extras have defaults: the current time in epoch milliseconds for the start date and
         * zero for new activities.
         */
        @JvmStatic
        fun getIntent(context: Context, startDate: Long = Date().time, newActivities: Int = 0): Intent =
                Intent(context, CalendarActivity::class.java)
                        .putExtra(START_DATE, startDate)
                        .putExtra(NEW_ACTIVITIES, newActivities)
    }

    override val layout: Int = R.layout.activity_calendar

    override val vmClass: Class<CalendarViewModel> = CalendarViewModel::class.java

    override fun setUpListeners() {
        tabs.addOnTabSelectedListener(this)
    }

    override fun setUpObservers(viewModel: CalendarViewModel) {
        observe(viewModel.loading) { if (it) loading.visibility = View.VISIBLE else loading.visibility = View.GONE }
        vm.command
    }

    /**
     * Each handled command selects the matching tab index, from 0 for agenda to 3 for day, shows
     * its fragment and returns true; any other command returns false.
     */
    override fun executeCommand(cmd: ScreenCommand): Boolean = when (cmd) {
        CalendarScreenCommand.ShowAgenda -> {
            selectTab(0)
            showFragment("CalendarAgendaFragment", { CalendarAgendaFragment.newInstance() })
            true
        }
        CalendarScreenCommand.ShowMonth -> {
            selectTab(1)
            showFragment("CalendarMonthFragment", { CalendarMonthFragment.newInstance() })
            true
        }
        CalendarScreenCommand.ShowWeek -> {
            selectTab(2)
            showFragment("CalendarWeekFragment", { CalendarWeekFragment.newInstance() })
            true
        }
        CalendarScreenCommand.ShowDay -> {
            selectTab(3)
            showFragment("CalendarDayFragment", { CalendarDayFragment.newInstance() })
            true
        }
        else -> false
    }

    override fun onResume() {
        super.onResume()
        vm.resumed()
        // Titles are set by index, so the tab order in the layout must match the indices that
        // executeCommand selects.
        tabs.getTabAt(0)?.text = getString("Ατζέντα")
        tabs.getTabAt(1)?.text = getString("Μήνας")
        tabs.getTabAt(2)?.text = getString("Εβδομάδα")
        tabs.getTabAt(3)?.text = getString("Ημέρα")
    }

    override fun onDestroy() {
        super.onDestroy()
        tabs.clearOnTabSelectedListeners()
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabSelected(tab: TabLayout.Tab) {
        vm.tabSelected(tab.position)
    }

    // Selects the tab without notifying the listener
    private fun selectTab(position: Int) {
        // If the listener stayed attached, select would fire onTabSelected and send the position
        // back to vm.tabSelected while a command for that same view is being handled.
        tabs.clearOnTabSelectedListeners()
        tabs.getTabAt(position)?.select()
        tabs.addOnTabSelectedListener(this)
    }

    private fun showFragment(
            tag: String,
            fragmentCreator: () -> Fragment,
            onShow: ((Fragment) -> Unit)? = null
    ) {
        val frag = supportFragmentManager.findFragmentByTag(tag)
        val ft = supportFragmentManager.beginTransaction()
        // Every fragment with a different tag is hidden in the same transaction; for example,
        // showing the month view after the agenda hides the agenda fragment and then adds or shows
        // the month one.
        supportFragmentManager.fragments
                .filter { fr -> fr.tag != tag }
                .forEach { ft.hide(it) }
        if (frag == null)
            ft.add(R.id.calendar_content, fragmentCreator(), tag)
        else
            ft.show(frag)
        ft.commit()
        // onShow runs only for a fragment that already existed, right after commit, which only
        // schedules the transaction.
        if (frag != null) onShow?.invoke(frag)
    }

    private val loading: View by lazy {
        findViewById<View>(R.id.loading)
    }

    private val tabs: TabLayout by lazy {
        findViewById<TabLayout>(R.id.calendar_tabs)
    }
}
