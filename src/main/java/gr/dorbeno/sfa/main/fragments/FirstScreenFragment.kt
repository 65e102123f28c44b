/*
 * Home screen fragment that links a view model to a day calendar, an optional activity map, a grid
 * of dashboard widgets, a constant-plan day list, a weather card, a drafts banner and a floating
 * action menu. The map flag passed to newInstance picks the layout. The setup hooks depend on each
 * other: views are found in setUpBindings, the constant plan adapter is created in setUpView, and
 * setUpListeners uses that adapter, so setUpView must run before it. Observers push view-model
 * LiveData into the views, while clicks and calendar or map callbacks go back to the view model.
 * Lifecycle callbacks are also passed to the map whenever one exists.
 */
package gr.dorbeno.sfa.main.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.button.MaterialButton
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.appspecific.appointments.viewitems.WeatherInfoView
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.main.adapters.ConstantPlanAdapter
import gr.dorbeno.sfa.main.adapters.WidgetAdapter
import gr.dorbeno.sfa.main.model.MainWidget
import gr.dorbeno.sfa.main.viewmodels.IFirstScreenViewModel
import gr.dorbeno.sfa.screens.base.VMAttachedFragment
import gr.dorbeno.sfa.screens.calendar.calendaritems.SFACalendarItem
import gr.dorbeno.sfa.ui.AppTheme
import gr.dorbeno.sfa.ui.base.functionalities.CompanySiteChangeListenerFunctionality
import gr.dorbeno.sfa.ui.calendar.day.CalendarDayView
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMap
import gr.dorbeno.sfa.ui.maps.cursormap.CursorMapItem
import gr.dorbeno.sfa.ui.maps.cursormap.MapParams
import gr.dorbeno.sfa.ui.views.fab.createFab
import gr.dorbeno.sfa.utils.UIUtils
import gr.dorbeno.sfa.utils.setVisible
import gr.dorbeno.sfa.utils.async.AsyncUtils
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.query.QueryParts
import gr.dorbeno.sfa.weather.WeatherLocationHandler
import java.util.ArrayList
import java.util.Calendar
import kotlin.jvm.JvmStatic

/**
 * Acts as the listener for map markers, company or site changes and day-calendar interactions, so
 * those views report straight to this fragment.
 */
class FirstScreenFragment : VMAttachedFragment<IFirstScreenViewModel>(),
        CursorMap.MarkerListener,
        CompanySiteChangeListenerFunctionality.CompanySiteChangeListener, CalendarDayView.InteractionListener<SFACalendarItem> {

    private lateinit var mTitle: TextView
    private lateinit var mRecycler: RecyclerView
    private lateinit var mSeparator: View
    private lateinit var draftViewMessage: TextView
    private lateinit var mConstantPlanAdapter: ConstantPlanAdapter
    private lateinit var mDraftView: View
    private lateinit var mFabMenu: FloatingActionMenu
    private lateinit var mPreviousButton: MaterialButton

    private lateinit var mDayView: CalendarDayView
    private lateinit var mDayCard: View
    private lateinit var mNextButton: MaterialButton
    private lateinit var dashboard: RecyclerView
    lateinit var weatherInfoView: WeatherInfoView
        private set
    private lateinit var conPlanLayout: ConstraintLayout

    /**
     * Nullable, and every use goes through a safe call. If the inflated layout has no view with
     * this id, findViewById leaves it null and all map calls do nothing.
     */
    private var mCursorMap: CursorMap? = null
    /**
     * Captured in onCreate and later used with a non-null assertion when FAB buttons are built.
     */
    private var mContext: Context? = null

    /**
     * Defaults to false when there are no arguments or the key is missing, so the map layout is
     * only used when newInstance was called with true.
     */
    private val hasMap: Boolean
        get() = arguments?.getBoolean(MAP, false) ?: false

    override val layoutId: Int
        get() = if (hasMap) R.layout.fragment_firstscreen else R.layout.no_map_fragment_firstscreen

    /**
     * Returns null until setupDashboards installs a WidgetAdapter, so submits and refreshes before
     * that point are skipped.
     */
    private val widgetAdapter: WidgetAdapter?
        get() {
            val adapter = dashboard.adapter
            return if (adapter is WidgetAdapter) adapter else null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = context
    }

    override fun onStart() {
        super.onStart()
        configCrashlytics()
    }

    override fun setUpBindings(view: View) {
        weatherInfoView = view.findViewById(R.id.weather_info_card)
        // Built together with the weather card it drives; updateWeather relies on this handler
        // existing before any weather value is observed.
        locationHandler = WeatherLocationHandler(context, weatherInfoView)
        mFabMenu = view.findViewById(R.id.fab_menu)
        mDraftView = view.findViewById(R.id.draftView)
        draftViewMessage = view.findViewById(R.id.draftViewMessage)
        mDayView = view.findViewById(R.id.firstscreen_today)
        mDayCard = view.findViewById(R.id.today_card)
        dashboard = view.findViewById(R.id.firstscreen_dashboard)
        mCursorMap = view.findViewById(R.id.firstscreen_map)
        conPlanLayout = view.findViewById(R.id.conplan_view)
        mPreviousButton = view.findViewById(R.id.conplan_day_previous)
        mNextButton = view.findViewById(R.id.conplan_day_next)
        mTitle = view.findViewById(R.id.conplan_day_title)
        mRecycler = view.findViewById(R.id.conplan_recycler)
        mSeparator = view.findViewById(R.id.conplan_day_separator)
    }

    override fun setUpView(state: Bundle?) {
        if (hasMap) {
            mCursorMap?.createMap()
            mCursorMap?.setIsAppointmentMapScreen(true)
        }
        setupConstantPlan()
        // Called only after the map has been created and the constant plan adapter exists.
        notifyReady()
    }

    override fun setUpListeners() {
        functionalityManager.enableCompanyChangeListener(this)
        mPreviousButton.setOnClickListener { vm.previousDay() }
        mNextButton.setOnClickListener { vm.nextDay() }
        // Needs mConstantPlanAdapter, which setupConstantPlan creates during setUpView.
        mConstantPlanAdapter.setOnItemClickListener { vm.itemSelected(it) }
        mTitle.setOnClickListener { vm.selectConstantPlanDay() }
        mDayView.setInteractionListener(this)
        mCursorMap?.setOnMarkerListener(this)
        mDraftView.setOnClickListener { vm.showDrafts() }
    }

    lateinit var locationHandler: WeatherLocationHandler
        private set

    override fun setUpObservers(vm: IFirstScreenViewModel) {
        setupFabActions()
        setupDashboards()
        // A null value counts as true, so the weather card shows unless the view model explicitly
        // turns it off.
        vm.useWeather.observe(this, Observer { t -> updateWeather(t ?: true) })
        // Calendar shows the day view and hides the constant plan, ConstantPlan does the reverse,
        // and any other widget type or null hides the whole card.
        vm.mainWidgetTypeLive.observe(this, Observer { widgetType ->
            if (widgetType != null) {
                when (widgetType) {
                    MainWidget.Calendar -> {
                        mDayCard.visibility = View.VISIBLE
                        mDayView.visibility = View.VISIBLE
                        conPlanLayout.visibility = View.GONE
                    }
                    MainWidget.ConstantPlan -> {
                        mDayCard.visibility = View.VISIBLE
                        mDayView.visibility = View.GONE
                        conPlanLayout.visibility = View.VISIBLE
                    }
                    else -> mDayCard.visibility = View.GONE
                }
            } else
                mDayCard.visibility = View.GONE
        })
        vm.activeWidgetsLive.observe(this, Observer { t ->
            widgetAdapter?.submit(t)
        })

        // A null day is ignored, so the title keeps its previous text.
        vm.constantPlanDay.observe(this, Observer { day ->
            day?.let {
                mTitle.text = DateTimeUtils.prettify(it.time, DateTimeUtils.DateMode.DATE, activity)
            }
        })
        vm.constantPlans.observe(this, Observer { plans ->
            mConstantPlanAdapter.setData(plans)
        })
        // The pair holds the day first and the company id second. The same day feeds both the
        // calendar and the map query, and the map is refreshed after its data is replaced.
        vm.calendarData.observe(this, Observer {
            it?.run {
                fillCalendar(first, second)
                setMapData(first)
                mCursorMap?.refresh()
            }
        })
        // Observed with viewLifecycleOwner, unlike the other observers. An empty message hides the
        // banner, and any other text is shown in it.
        vm.hasDraft.observe(viewLifecycleOwner, Observer {
            mDraftView.setVisible(!it.isEmpty())
            draftViewMessage.text = it
        })
    }

    /**
     * When shown, this either tells the card that setup is already done or starts the handler's
     * setup. This way a repeated true value does not restart initialization.
     */
    private fun updateWeather(show: Boolean) {
        weatherInfoView.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            if (locationHandler.isInitialized())
                weatherInfoView.onInitializationFinished()
            else
                locationHandler.initialize()
        }
    }

    private fun setupConstantPlan() {
        mConstantPlanAdapter = ConstantPlanAdapter()
        mRecycler.adapter = mConstantPlanAdapter
    }

    /**
     * Only the {CompanyId} placeholder is replaced here; the {start} and {finish} placeholders are
     * left in the string passed to the day view. Failures are reported rather than thrown, so the
     * observer still goes on to setMapData.
     */
    private fun fillCalendar(day: Calendar, companyID: String) {
        try {
            val query = CALENDAR_QUERY.replace("{CompanyId}", companyID)
            mDayView.setup(query, vm.calendarDataDescription)
            mDayView.setDate(day)
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }

    private fun setMapData(date: Calendar) {
        // Cloned because add below shifts the calendar, and the caller's day must stay unchanged.
        val cal = date.clone() as Calendar

        val params = MapParams()
        val queryParts = QueryParts()
        queryParts.select = "select *, c.Name as Name, at.Code as ActivityCode, ca.ContactAddressId as siteId, ca.Description as Description \n" +
                "from Activities a \n" +
                "inner join ContactAddresses ca on a.AccountAddressId=ca.ContactAddressId\n" +
                "inner join Contacts c on c.ContactId=a.AccountId\n" +
                "left join ActivityTypes at on a.ActivityTypeId = at.ActivityTypeId "
        // For day D the filter becomes StartDate > 'D' and FinishDate < 'D+1', both in yyyy-MM-dd.
        // If the columns hold text such as 'D 09:00', that value sorts after 'D' because it is
        // longer with the same prefix, and 'D 10:00' sorts before 'D+1'.
        queryParts.select = queryParts.select + " where StartDate>'${DateTimeUtils.formatDate(cal, "yyyy-MM-dd")}'"
        cal.add(Calendar.DATE, 1)
        queryParts.select = queryParts.select + " and FinishDate<'${DateTimeUtils.formatDate(cal, "yyyy-MM-dd")}'"
        queryParts.select = queryParts.select + " and at.IncludeInCalendar=1"

        params.query = queryParts
        // Names the column used as each marker's key; the two columns below name where the marker
        // positions are read from.
        params.dataKey = "ActivityId"
        params.latitudeColumn = "Latitude"
        params.longitudeColumn = "Longitude"
        mCursorMap?.setData(params)
    }

    private fun setupFabActions() {
        AppTheme.applyTo(mFabMenu)

        // Lets a tap outside the open menu collapse it.
        mFabMenu.setClosedOnTouchOutside(true)
        inflateFabActions()
    }

    /**
     * Clears the existing buttons first, so calling this again does not add duplicates.
     */
    fun refreshFabActions() {
        mFabMenu.removeAllMenuButtons()
        inflateFabActions()
    }

    private fun setupDashboards() {
        // The span lookup is set only when the dashboard uses a GridLayoutManager; otherwise the
        // adapter is installed without it.
        val adapter = WidgetAdapter(FirstScreenFragmentSetupDashboardsAdapterClosure(vm), FirstScreenFragmentSetupDashboardsAdapterClosure2(vm))
        (dashboard.layoutManager as? GridLayoutManager)?.spanSizeLookup = FirstScreenFragmentSetupDashboardsClosure(adapter)
        dashboard.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        mCursorMap?.onResume()
        // Rebinds every dashboard widget each time the screen comes back to the front.
        refreshUI()
    }

    fun refreshUI() {
        widgetAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        mCursorMap?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCursorMap?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mCursorMap?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mCursorMap?.onLowMemory()
    }

    private fun inflateFabActions() {
        // Hides the menu when no action qualifies; addButtonsToFAB also makes the menu visible
        // again for each button it adds.
        UIUtils.setVisibility(mFabMenu, hasFabActions())
        addButtonsToFAB()
    }

    private fun hasFabActions(): Boolean {
        // Counts actions that are visible and typed "fab". A null command or action list gives
        // (null ?: 0) > 0, which is false, because the elvis operator binds tighter than the
        // comparison.
        return vm.mainCommand?.actions?.count { action ->
            action.visible && action.commandType == "fab"
        } ?: 0 > 0
    }

    private fun addButtonsToFAB() {
        vm.mainCommand?.let { command ->
            command.actions?.forEach { action ->
                if (action.visible && action.commandType == "fab") {
                    // Each button's icon and title come from the action. It is built from the
                    // context captured in onCreate.
                    val button = mContext!!.createFab(action.icon, action.title)
                    // Runs only when the host activity is an AppCompatActivity. Each action runs
                    // with an empty CursorRow, since no row is selected on this screen.
                    button.setOnClickListener { (activity as? AppCompatActivity)?.let { CommandExecutor.executeCommand(it, action, CursorRow()) } }
                    mFabMenu.addMenuButton(button)
                    mFabMenu.visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Marker taps and multi-selection are ignored; only info-window taps open an appointment.
     */
    override fun onMarkerClicked(marker: CursorMapItem) {

    }

    override fun onMarkersSelected(selectedCursors: ArrayList<CursorMapItem>) {

    }

    override fun onInfoWindowClicked(marker: CursorMapItem) {
        vm.showAppointment(marker.data)
    }

    /**
     * A company or site change refreshes the widgets and repeats the Crashlytics configuration,
     * just as onStart does.
     */
    override fun onCompanySiteChanged() {
        refreshUI()
        configCrashlytics()
    }

    /**
     * Passes the configuration closure to AsyncUtils.run instead of executing it inline.
     */
    fun configCrashlytics() {
        AsyncUtils.run(FirstScreenFragmentConfigCrashlyticsClosure())
    }

    /**
     * A null item returns Unit without calling the view model.
     */
    override fun onItemClicked(clicked: SFACalendarItem?) = clicked?.run {
        vm.showAppointment(data) }
    ?: Unit

    /**
     * Always reports the move as accepted, regardless of what the view model does with it.
     */
    override fun onItemMoved(itemID: String, newDate: Calendar): Boolean {
        vm.moveAppointment(itemID, newDate)
        return true
    }

    /**
     * Tapping a free hour starts a new appointment for that date and hour.
     */
    override fun onEmptyHourSelected(currentDate: Calendar, hour: Int) = vm.newAppointment(currentDate, hour)

    override fun onDateChanged(newDate: Calendar) {
        vm.calendarDayChanged(newDate)
    }

    companion object {
        /**
         * Values are put in by plain text replacement. {CompanyId} appears twice: once as a
         * selected column and once in the customer join, where customers of that company or of the
         * system company match.
         */
        const val CALENDAR_QUERY = "SELECT a.ActivityId, a.AccountId, a.AccountAddressId, c1.Name AS customerName,        ifnull(ca.Street, '') || ' ' || ifnull(ca.StreetNumber, '') || ' ' || ifnull(ca.PostalCode, '') AS address, at.Code as ActivityTypeCode,        a.StartDate, a.FinishDate, at.ActivityKindId, a.StatusClassId, c1.ContactId, '{CompanyId}' as CompanyId   FROM Activities a        INNER JOIN ActivityTypes at ON at.ActivityTypeId = a.ActivityTypeId        INNER JOIN ContactAddresses ca ON a.AccountAddressId = ca.ContactAddressId        LEFT JOIN ContactAddressCustomers cac ON cac.ContactAddressId = ca.ContactAddressId        JOIN Contacts c1 ON a.AccountId = c1.ContactId        LEFT JOIN Contacts c2 ON a.ContactPersonId = c2.ContactId        LEFT JOIN companies sys ON sys.IsSystem = 1        LEFT JOIN Customers cust ON cac.ERP_CustomerId = cust.CustomerId AND (cust.CompanyId = '{CompanyId}' OR cust.CompanyId = sys.CompanyId)       LEFT JOIN CustomerSites cs ON cac.ERP_CustomerSiteId = cs.CustomerSiteId AND cust.CustomerId = cs.CustomerId  WHERE StartDate > '{start}' AND         StartDate < '{finish}' AND         at.IncludeInCalendar = 1  GROUP BY a.ActivityId"
        const val TAG = "FirstScreenFragment"
        /**
         * Resolves to "FirstScreenFragment_MAP", the argument key that hasMap reads.
         */
        private const val MAP = "${TAG}_MAP"
        /**
         * The only path shown that stores the map flag, which hasMap later uses to choose the
         * layout.
         */
        @JvmStatic
        fun newInstance(hasMapScreen: Boolean) : FirstScreenFragment {
            return FirstScreenFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(MAP, hasMapScreen)
                }
            }
        }
    }

}
