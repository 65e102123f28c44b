/*
 * Drives a home screen that can show a map card, a day schedule (as a calendar day view or an
 * agenda list), a plan list, side widgets, a mic button and a floating action menu. Views and
 * adapters are resolved lazily on first use. initializeView attaches the adapters and sets default
 * visibility. setUpObservers routes each view-model stream to an update method that redraws one
 * section, and setUpListeners sends user actions back to the view model. Whether the map exists is
 * fixed at creation through the argument that newInstance writes.
 */
package gr.dorbeno.sfa.activities.main.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.main.adapters.AgendaAdapter
import gr.dorbeno.sfa.activities.main.adapters.PlanAdapter
import gr.dorbeno.sfa.activities.main.adapters.WidgetAdapter
import gr.dorbeno.sfa.activities.main.model.AppointmentState
import gr.dorbeno.sfa.activities.main.model.FabMenuItem
import gr.dorbeno.sfa.activities.main.model.MainWidget
import gr.dorbeno.sfa.activities.main.model.PlanData
import gr.dorbeno.sfa.activities.main.model.SideWidget
import gr.dorbeno.sfa.activities.main.viewmodels.MainViewModel
import gr.dorbeno.sfa.ui.dayview.DayView
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMap
import gr.dorbeno.sfa.ui.maps.cursormap.MapParams
import gr.dorbeno.sfa.utils.createFab
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.date.DateTimeUtils

class MainFragment : CoreFragment<MainViewModel>(), DayView.DayEventListener {

    override val layout = R.layout.fragment_main

    /**
     * Read once from the arguments; it is false when there are no arguments or the key is absent.
     */
    val hasMap by lazy { arguments?.getBoolean(WITH_MAP) ?: false }

    /**
     * requireView throws while no view exists, so these lookups must first be read while the
     * fragment's view is present; after that the found view is cached.
     */
    private val mapCard by lazy { requireView().findViewById<View>(R.id.map_card) }
    private val map by lazy { requireView().findViewById<CursorMap>(R.id.map) }

    private val schedule by lazy { requireView().findViewById<View>(R.id.schedule) }

    private val day by lazy { requireView().findViewById<View>(R.id.appointment) }
    private val appointmentTitle by lazy { requireView().findViewById<TextView>(R.id.appointment_title) }
    private val appointmentNext by lazy { requireView().findViewById<Button>(R.id.appointment_next) }
    private val appointmentPrevious by lazy { requireView().findViewById<Button>(R.id.appointment_previous) }
    private val dayScroll by lazy { requireView().findViewById<ScrollView>(R.id.day_scroll) }
    private val dayView by lazy { requireView().findViewById<DayView>(R.id.day_view) }
    private val agendaView by lazy { requireView().findViewById<RecyclerView>(R.id.agenda_view) }
    /**
     * Built on first access by the given delegate initializer, which receives this fragment.
     */
    private val agendaAdapter: AgendaAdapter by lazy(MainFragmentAgendaAdapterClosure2(this))

    private val plan by lazy { requireView().findViewById<View>(R.id.plan) }
    private val planNext by lazy { requireView().findViewById<View>(R.id.plan_next) }
    private val planPrevious by lazy { requireView().findViewById<View>(R.id.plan_previous) }
    private val planTitle by lazy { requireView().findViewById<TextView>(R.id.plan_title) }
    private val planList by lazy { requireView().findViewById<RecyclerView>(R.id.plan_list) }
    private val planAdapter: PlanAdapter by lazy(MainFragmentPlanAdapterClosure2)

    private val widgets by lazy { requireView().findViewById<RecyclerView>(R.id.widgets) }
    private val widgetAdapter: WidgetAdapter by lazy(MainFragmentWidgetAdapterClosure2)

    private val mic by lazy { requireView().findViewById<FloatingActionButton>(R.id.mic) }
    private val fab by lazy { requireView().findViewById<FloatingActionMenu>(R.id.fab_menu) }

    /**
     * The map is created only when hasMap is set; otherwise its card is hidden and the map is
     * never touched. The day section starts visible and the plan hidden until updateMainWidget
     * chooses otherwise.
     */
    override fun initializeView(state: Bundle?) {
        if (hasMap) {
            map.createMap()
            map.setIsAppointmentMapScreen(true)
        }
        mapCard.visibility = if (hasMap) View.VISIBLE else View.GONE
        widgets.adapter = widgetAdapter
        planList.adapter = planAdapter
        agendaView.adapter = agendaAdapter
        day.visibility = View.VISIBLE
        plan.visibility = View.GONE

        // Tints the menu icon with the theme's colorOnSecondary, and a touch outside the open menu
        // closes it.
        DrawableCompat.setTint(fab.menuIconView.drawable, requireContext().getAttrColor(R.attr.colorOnSecondary))
        fab.setClosedOnTouchOutside(true)
    }

    override fun setUpObservers(vm: MainViewModel) {
        observe(vm.sideWidgets, ::updateSideWidgets)
        observe(vm.appointments, ::updateAppointments)
        observe(vm.plans, ::updatePlans)
        observe(vm.mainWidget, ::updateMainWidget)
        observe(vm.mapData, ::updateMapData)
        observe(vm.fabMenu, ::updateFabMenu)
    }

    override fun setUpListeners() {
        planAdapter.setOnItemClickListener { vm.planSelected(it) }
        widgetAdapter.setSwitchListener { vm.switchWidget(it) }
        widgetAdapter.setWidgetClickListener { vm.widgetClicked(it) }
        appointmentNext.setOnClickListener { vm.nextDay() }
        appointmentPrevious.setOnClickListener { vm.previousDay() }
        appointmentTitle.setOnClickListener { vm.selectDay() }
        // This fragment receives the DayView callbacks below, which turn taps and drags on the
        // calendar into view-model calls.
        dayView.setEventListener(this)
        planNext.setOnClickListener { vm.nextPlanDay() }
        planPrevious.setOnClickListener{ vm.previousPlanDay() }
        planTitle.setOnClickListener { vm.selectPlanDay() }
        mic.setOnClickListener {
            vm.startRecording()
        }
    }

    override fun onEmptyIntervalSelected(view: DayView, minuteOfDay: Int) {
        vm.newActivityFromCalendar(minuteOfDay)
    }

    override fun onItemSelected(view: DayView, eventId: String) {
        vm.viewAppointment(eventId)
    }

    override fun onItemMoved(view: View, eventId: String, minuteOfDay: Int) {
        vm.moveAppointment(eventId, minuteOfDay)
    }

    /**
     * Each section follows the widget type. For Calendar, the schedule, day and dayView are shown
     * and the agenda and plan are hidden. For Nothing, every section is hidden. For null, the
     * schedule stays visible, because null is not Nothing, but all four inner sections are hidden.
     */
    private fun updateMainWidget(type: MainWidget?) {
        schedule.visibility = if (type != MainWidget.Nothing) View.VISIBLE else View.GONE
        day.visibility = if (type == MainWidget.Calendar || type == MainWidget.Agenda) View.VISIBLE else View.GONE
        plan.visibility = if (type == MainWidget.ConstantPlan) View.VISIBLE else View.GONE
        dayView.visibility = if (type == MainWidget.Calendar) View.VISIBLE else View.GONE
        agendaView.visibility = if (type == MainWidget.Agenda) View.VISIBLE else View.GONE
    }

    private fun updateSideWidgets(sideWidgets: List<SideWidget>) {
        widgetAdapter.submit(sideWidgets)
        // An empty list hides the widget strip instead of leaving a blank area.
        widgets.visibility = if (sideWidgets.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun updateAppointments(data: AppointmentState?) {
        if (data is AppointmentState.Day) {
            dayView.setEvents(data.appointments, data.interval)
            // The scrolled flag comes with the data, so the day scrolls only when the state says
            // it has not scrolled yet. With no appointments, minByOrNull gives null and no scroll
            // happens.
            if (!data.scrolled) {
                // scroll to the earliest appointment of the day
                data.appointments.minByOrNull { it.from }?.from?.let {
                    val position = dayView.getPositionOf(it.hour, it.minute)
                    dayScroll.scrollTo(0, position)
                }
            }
            // The title shows the state's date rather than the date of any appointment.
            appointmentTitle.text = DateTimeUtils.prettify(data.date.time, DateTimeUtils.DateMode.DATE)
        } else if (data is AppointmentState.Agenda) {
            agendaAdapter.submitList(data.appointments)
            appointmentTitle.text = DateTimeUtils.prettify(data.date.time, DateTimeUtils.DateMode.DATE)
        } else if (data is AppointmentState.Failure) {
            dayView.clearEvents()
            agendaAdapter.submitList(emptyList())
        }
    }

    /**
     * Failure and null both clear the plan list. Only Success updates the title.
     */
    private fun updatePlans(data: PlanData?) {
        if (data is PlanData.Success) {
            planAdapter.submit(data.plans)
            planTitle.text = DateTimeUtils.prettify(data.date.time, DateTimeUtils.DateMode.DATE)
        } else if (data is PlanData.Failure) {
            planAdapter.submit(emptyList())
        } else if (data == null) {
            planAdapter.submit(emptyList())
        }
    }

    /**
     * When hasMap is false, map data is ignored. Otherwise map.onResume runs on every emission,
     * even for null data, and new data is set before the refresh.
     */
    private fun updateMapData(data: MapParams?) {
        if (hasMap) {
            map.onResume()
            data?.let {
                map.setData(it)
                map.refresh()
                // snackBarDuration is scaled by 1000, so a value of 4 gives 4000.
                map.setDuration(1000 * vm.snackBarDuration)
            }
        }
    }

    private fun updateFabMenu(items: List<FabMenuItem>?) {
        // Old buttons are removed first, so a repeated emission does not stack duplicate entries.
        fab.removeAllMenuButtons()
        // A null or empty list hides the whole menu.
        if (items.isNullOrEmpty()) {
            fab.visibility = View.GONE
        } else {
            for (item in items) {
                val menuItem = requireContext().createFab(item.icon, item.title)
                // Each button sends its own item's id, captured per loop iteration.
                menuItem.setOnClickListener { vm.fabItemClick(item.id) }
                fab.addMenuButton(menuItem)
            }
            fab.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val WITH_MAP = "MainFragment_MAP"
        const val TAG = "MainFragment"
        /**
         * Stores the flag in the arguments bundle, where hasMap later reads it under the same key.
         */
        fun newInstance(withMap: Boolean): MainFragment {
            val bundle = Bundle().apply {
                putBoolean(WITH_MAP, withMap)
            }
            return MainFragment().apply {
                arguments = bundle
            }
        }
    }
}
