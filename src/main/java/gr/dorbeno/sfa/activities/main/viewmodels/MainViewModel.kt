/*
 * Drives the main screen by posting state to LiveData fields the activity observes, sending
 * one-off screen commands through command, and showing one dialog at a time through _mainDialog,
 * whose answers come back in mainDialogFinished. init loads the main command on the IO dispatcher
 * and then the menu, header, fab menu and refresh. refresh reloads ex-van, shift, main widget,
 * side widgets, map and reminders, and it runs again on resume after pause, after a company is
 * saved and after some sync summaries. Two mutable calendars hold the day shown by the appointment
 * widget and the day shown by the plan widget; moveDay changes them and reloads. widgetJob and
 * reportJob let a newer run cancel an older one.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import android.Manifest
import android.app.Application
import android.text.format.Formatter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.BarDataSet
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.CalendarActivity
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.main.commands.MainScreenCommand
import gr.dorbeno.sfa.activities.main.model.Appointment
import gr.dorbeno.sfa.activities.main.model.AppointmentState
import gr.dorbeno.sfa.activities.main.model.CalendarActivityType
import gr.dorbeno.sfa.activities.main.model.CompanyChooseData
import gr.dorbeno.sfa.activities.main.model.ExVanReportData
import gr.dorbeno.sfa.activities.main.model.ExVanState
import gr.dorbeno.sfa.activities.main.model.FabMenuItem
import gr.dorbeno.sfa.activities.main.model.MainDialog
import gr.dorbeno.sfa.activities.main.model.MainDialogResponse
import gr.dorbeno.sfa.activities.main.model.MainMenuInfo
import gr.dorbeno.sfa.activities.main.model.MainMenuItem
import gr.dorbeno.sfa.activities.main.model.MainWidget
import gr.dorbeno.sfa.activities.main.model.Plan
import gr.dorbeno.sfa.activities.main.model.PlanData
import gr.dorbeno.sfa.activities.main.model.ShiftState
import gr.dorbeno.sfa.activities.main.model.SideWidget
import gr.dorbeno.sfa.activities.main.model.SpinnerItem
import gr.dorbeno.sfa.activities.main.model.SyncDashboardData
import gr.dorbeno.sfa.activities.settings.SettingsActivity
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.appcommands.MainCommand
import gr.dorbeno.sfa.commands.appcommands.WidgetInfo
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.MainRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.appointments.Reminders
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardViewDefinition
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomViewLayout
import gr.dorbeno.sfa.service.sync_old.SyncProgress
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.dayview.DayTime
import gr.dorbeno.sfa.ui.maps.cursormap.MapParams
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.toUUIDOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * View model of the main screen: drawer menu and header, main widget (calendar, agenda or constant
 * plans) with its day navigation, side widgets, map, fab menu, ex-van and work shift state, the
 * sync dashboard, company selection and voice commands.
 */
class MainViewModel(application: Application, repo: MainRepository, runInit: Boolean = true) :
    CoreViewModel<MainRepository>(application, repo, runInit) {

    /**
     * Holds every loaded menu item, including invisible ones and commands under collapsed headers.
     * Headers keep their own expanded flag, and _menu only ever gets the filtered result of
     * postMenu.
     */
    private val allMenu = mutableListOf<MainMenuItem>()
    private val _menu = MutableLiveData<List<MainMenuItem>>(listOf())
    val menu: LiveData<List<MainMenuItem>> = _menu

    private val _menuInfo = MutableLiveData<MainMenuInfo>()
    val menuInfo: LiveData<MainMenuInfo> = _menuInfo

    private val _map = MutableLiveData<Boolean>()
    val map: LiveData<Boolean> = _map

    private val _mapData = MutableLiveData<MapParams>()
    val mapData: LiveData<MapParams> = _mapData

    private val _exVanState = MutableLiveData<ExVanState>(ExVanState.Disabled)
    val exVanState: LiveData<ExVanState> = _exVanState

    private val _shiftState = MutableLiveData<ShiftState>(ShiftState.Disabled)
    val shiftState: LiveData<ShiftState> = _shiftState

    /**
     * The single dialog on screen; posting null closes it. Most flows close it or replace it
     * before doing their work.
     */
    internal val _mainDialog = MutableLiveData<MainDialog?>()
    val mainDialog: LiveData<MainDialog?> = _mainDialog

    private val _syncProgress = MutableLiveData<List<SyncProgress>?>()
    val syncProgress: LiveData<List<SyncProgress>?> = _syncProgress

    private val _mainWidget = MutableLiveData<MainWidget>(MainWidget.Nothing)
    val mainWidget: LiveData<MainWidget> = _mainWidget

    private val _appointments = MutableLiveData<AppointmentState>()
    val appointments: LiveData<AppointmentState> = _appointments

    private val _plans = MutableLiveData<PlanData>()
    val plans: LiveData<PlanData> = _plans

    private val _sideWidgets = MutableLiveData<List<SideWidget>>(listOf())
    val sideWidgets: LiveData<List<SideWidget>> = _sideWidgets

    private val _fabMenu = MutableLiveData<List<FabMenuItem>>(listOf())
    val fabMenu: LiveData<List<FabMenuItem>> = _fabMenu

    /**
     * Null until init has loaded it. While it is null, fabActions and the side widget list have no
     * entries from it.
     */
    private var mainCommand: MainCommand? = null
    /**
     * Owned and changed only by this view model. Loaders clone these calendars before passing them
     * on, so a posted state keeps its day even when the user moves again.
     */
    private val appointmentDay: Calendar = Calendar.getInstance()
    private val planDay: Calendar = Calendar.getInstance()
    /**
     * False after a day move, so the next Day state asks the view to scroll. It is set to true
     * once that state is posted, so reloads of the same day keep the scroll position.
     */
    private var appointmentsScrolled = false
    /**
     * Replaced from the repository in loadMainWidget before any Day state is built.
     */
    private var calendarInterval = 60
    private var widgetJob: Job? = null
    private var reportJob: Job? = null
    /**
     * resume only refreshes after pause has been called, so the first resume after creation does
     * not repeat the loading that init already started.
     */
    private var paused = false

    init {
        if (runInit) {
            // The steps run one after another; a throw in any of them skips the rest and is
            // reported. The loading flag is cleared in finally either way.
            viewModelScope.launch {
                setLoading(true)
                try {
                    mainCommand = withContext(Dispatchers.IO) {
                        // A safe cast: any result that is not a MainCommand leaves mainCommand
                        // null.
                        MainViewModelLoadCommandCommandClosure().invoke(this)
                    } as? MainCommand
                    _map.postValue(repo.getUseMap())
                    loadMenu()
                    loadMenuInfo()
                    // Must come after mainCommand is set, because fabActions reads it.
                    loadFabMenu()
                    refresh()
                } catch (e: Throwable) {
                    reportError(e)
                } finally {
                    setLoading(false)
                }
            }
        }
    }

    /**
     * Reloads everything that can change while another screen is shown.
     */
    private suspend fun refresh() {
        // A throw from one step skips the steps after it, and the caller catches and reports it.
        // loadSideWidgets only starts its own job and returns, so it does not delay the map and
        // the reminders.
        updateExVanState()
        updateShiftState()
        loadMainWidget()
        loadSideWidgets()
        loadMapData()
        scheduleReminders()
    }

    /**
     * With the reminders setting on, each coming appointment gets its alarm at its start less its Reminder minutes.
     */
    private suspend fun scheduleReminders() {
        // With the setting off, nothing is scheduled here.
        if (!repo.getCalendarNotifications()) return
        Reminders.createChannels(app)
        // getOrThrow passes a failed load up to refresh's caller.
        repo.getCalendarNotificationData().getOrThrow().forEach {
            Reminders.schedule(app, Reminders.Notification(it.title, it.message, it.time, it.requestCode))
        }
    }

    fun resume() {
        if (!paused) return
        paused = false
        viewModelScope.launch {
            try {
                loadMenuInfo()
                refresh()
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    fun pause() {
        paused = true
    }

    fun activityDestroyed() {
        // Stops a side widget build or a report wait still in progress, so neither posts to a
        // screen that is gone.
        widgetJob?.cancel()
        reportJob?.cancel()
    }

    fun backPressed() {
        command.postValue(MainScreenCommand.Back)
    }

    fun restartApplication() {
        SFAApplication.restartApp()
    }

    //region Menu
    private suspend fun loadMenu() {
        // getOrThrow: a failed menu load ends init before the header, fab menu and refresh are
        // loaded.
        val items = repo.loadMenu().getOrThrow()
        allMenu.clear()
        allMenu.addAll(items)
        postMenu()
    }

    /**
     * Commands of collapsed headers and invisible items are left out.
     */
    private fun postMenu() {
        // Built from the Header items through the closures. A command whose parent is in this list
        // is hidden.
        val collapsed = allMenu.filter(MainViewModelLoadMenuInlinedFilterIsInstanceClosure)
            .map { it as MainMenuItem.Header }
            .filterNot(MainViewModelLoadMenuHeadersClosure)
            .map(MainViewModelLoadMenuHeadersClosure2)
        // Headers need only their visible flag; commands also need a parent that is not collapsed.
        _menu.postValue(allMenu.filter {
            when (it) {
                is MainMenuItem.Header -> it.visible
                is MainMenuItem.Command -> it.visible && !collapsed.contains(it.parent)
            }
        })
    }

    private suspend fun loadMenuInfo() {
        // Every part falls back on failure: the name to the last user, the user name to empty, the
        // company to a prompt string and the image to null.
        val (name, userName) = repo.loadUserInfo().getOrNull() ?: (null to null)
        val company = repo.loadCompanyName().getOrNull()
        val image = repo.loadUserImage().getOrNull()
        _menuInfo.postValue(
            MainMenuInfo(
                name = name ?: repo.getLastUser(),
                userName = userName ?: "",
                company = company ?: getString("Επιλογή εταιρείας"),
                userImage = image
            )
        )
    }

    fun menuItemClick(item: MainMenuItem) {
        when (item) {
            is MainMenuItem.Header -> {
                // The flag changes inside the item held in allMenu, so postMenu recomputes the
                // list from the new state.
                item.expanded = !item.expanded
                postMenu()
            }
            is MainMenuItem.Command -> startMenuCommand(item)
        }
    }

    private fun startMenuCommand(item: MainMenuItem.Command) {
        viewModelScope.launch {
            // The shift check comes before the licence check; each shows its own message and stops
            // the launch.
            if (!repo.checkAllowWork()) {
                showWarning("Παρακαλώ ξεκινήστε την βάρδια σας πριν εκτελέσετε οποιαδήποτε ενέργεια")
                return@launch
            }
            if (!checkLicence(item.command)) return@launch
            val params = item.params.map { PassedParamForCommand(it.key, it.value) }
            command.postValue(ScreenCommand.StartCommand(item.command, params, item.exception))
        }
    }

    /**
     * Runs the menu command with the longest voice phrase heard in one of the results, so that a
     * phrase holding another one ("competitor items", "items") runs its own command.
     */
    fun newVoiceCommands(results: List<String>) {
        // Trimming and lowercasing both sides makes the match a case-insensitive substring test.
        // Example: heard "show competitor items" matches both "items" (5 chars) and "competitor
        // items" (16), and the longer one wins. On equal lengths maxByOrNull keeps the first in
        // menu order.
        val heard = results.map { it.trim().lowercase() }
        val item = allMenu.filterIsInstance<MainMenuItem.Command>().filter { cmd ->
            val voice = cmd.voice?.trim()?.lowercase()
            // Commands without a phrase, or that are disabled, never match, whatever was heard.
            !voice.isNullOrBlank() && cmd.enabled && heard.any { it.contains(voice) }
        }.maxByOrNull { it.voice!!.trim().length }
        if (item == null) {
            showWarning("Η φωνητική εντολή δεν αναγνωρίστηκε")
        } else {
            startMenuCommand(item)
        }
    }

    fun startRecording() {
        command.postValue(MainScreenCommand.StartRecording(repo.getLanguage()))
    }
    //endregion

    //region Fab menu
    private fun loadFabMenu() {
        // Unknown icon names fall back to ic_input_add. The id is the action id as a string, which
        // fabItemClick compares against.
        _fabMenu.postValue(fabActions().map {
            FabMenuItem(
                id = it.id.toString(),
                icon = IconUtils.getIconIdFromName(it.icon) ?: android.R.drawable.ic_input_add,
                title = getString(it.title ?: "")
            )
        })
    }

    /**
     * Only actions whose commandType is "fab", ignoring case. The list is empty while mainCommand
     * is null.
     */
    private fun fabActions(): List<ContextAction> =
        mainCommand?.actions?.filter { it.commandType.equals("fab", ignoreCase = true) } ?: listOf()

    fun fabItemClick(id: String) {
        // An id with no matching action is ignored.
        val action = fabActions().firstOrNull { it.id.toString() == id } ?: return
        viewModelScope.launch {
            if (!repo.checkAllowWork()) {
                showWarning("Παρακαλώ ξεκινήστε την βάρδια σας πριν εκτελέσετε οποιαδήποτε ενέργεια")
                return@launch
            }
            val params = action.params.toMutableList()
            // CompanyId is appended only when a company has been chosen.
            repo.getCompanyId()?.let { params.add(PassedParamForCommand("CompanyId", it.toString())) }
            command.postValue(ScreenCommand.StartCommand(action.command, params, action.exception))
        }
    }
    //endregion

    //region Main widget: calendar, agenda and constant plans
    private suspend fun loadMainWidget() {
        val widget = repo.getMainWidgetType()
        calendarInterval = repo.getCalendarInterval()
        // The widget type is posted before its data, so the view can switch widgets first. Nothing
        // loads no data.
        _mainWidget.postValue(widget)
        when (widget) {
            MainWidget.Calendar, MainWidget.Agenda -> loadAppointments(widget)
            MainWidget.ConstantPlan -> loadPlans()
            MainWidget.Nothing -> Unit
        }
    }

    /**
     * The default reads the widget currently posted. A value of Nothing falls to the Day branch.
     */
    private suspend fun loadAppointments(widget: MainWidget = _mainWidget.value ?: MainWidget.Nothing) {
        // Cloned, so the posted state keeps the requested day even if appointmentDay moves during
        // the load.
        val date = appointmentDay.clone() as Calendar
        try {
            val items = repo.loadAppointments(date).getOrThrow().map {
                Appointment(
                    id = it.id,
                    title = it.title,
                    subtitle = it.subTitle,
                    from = it.timeFrom,
                    to = it.timeTo,
                    color = it.color,
                    cancelled = it.cancelled,
                    priority = it.priority,
                    finished = it.finished,
                    icon = it.icon
                )
            }
            if (widget == MainWidget.Agenda) {
                _appointments.postValue(AppointmentState.Agenda(date, items))
            } else {
                // The first Day state after a day change carries false; later reloads of the same
                // day, for example after moving an appointment, carry true.
                _appointments.postValue(AppointmentState.Day(date, items, appointmentsScrolled, calendarInterval))
                appointmentsScrolled = true
            }
        } catch (e: Throwable) {
            // The failure is posted as a Failure state and reported, not rethrown, so refresh goes
            // on with the side widgets and map.
            _appointments.postValue(AppointmentState.Failure(e.message ?: ""))
            reportError(e)
        }
    }

    private suspend fun loadPlans() {
        val date = planDay.clone() as Calendar
        try {
            val plans = repo.loadPlans(date).getOrThrow().mapNotNull { row ->
                val id = row["ConPlanAssignmentId"]?.toUUIDOrNull() ?: return@mapNotNull null
                Plan(id, row["Description"])
            }
            _plans.postValue(PlanData.Success(date, plans))
        } catch (e: Throwable) {
            _plans.postValue(PlanData.Failure(e.message ?: ""))
            reportError(e)
        }
    }

    /**
     * diff 0 reloads without moving, which daySelected uses. The scroll flag is reset for either
     * calendar, and an identity check decides which loader runs.
     */
    private fun moveDay(calendar: Calendar, diff: Int) {
        calendar.add(Calendar.DAY_OF_MONTH, diff)
        appointmentsScrolled = false
        viewModelScope.launch {
            if (calendar === planDay) loadPlans() else loadAppointments()
            // The map always follows appointmentDay, even when only the plan day moved.
            loadMapData()
        }
    }

    fun nextDay() = moveDay(appointmentDay, 1)

    fun previousDay() = moveDay(appointmentDay, -1)

    fun nextPlanDay() = moveDay(planDay, 1)

    fun previousPlanDay() = moveDay(planDay, -1)

    fun selectDay() {
        // Calendar is the default when no widget has been posted.
        showDaySelection(appointmentDay, _mainWidget.value ?: MainWidget.Calendar)
    }

    fun selectPlanDay() {
        showDaySelection(planDay, MainWidget.ConstantPlan)
    }

    private fun showDaySelection(calendar: Calendar, widget: MainWidget) {
        _mainDialog.postValue(
            MainDialog.DaySelection(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                widget
            )
        )
    }

    /**
     * A picked date replaces only the date of the plan day or the appointment day; a cancelled
     * picker (null parts) changes nothing.
     */
    fun daySelected(year: Int?, month: Int?, day: Int?, widget: MainWidget) {
        _mainDialog.postValue(null)
        if (year == null || month == null || day == null) return
        val calendar = if (widget == MainWidget.ConstantPlan) planDay else appointmentDay
        // set(year, month, day) leaves the time of day as it was. month is zero based, as read
        // from Calendar.MONTH in showDaySelection.
        calendar.set(year, month, day)
        moveDay(calendar, 0)
    }

    fun planSelected(plan: Plan) {
        viewModelScope.launch {
            try {
                val info = repo.loadPlanInfo(plan.assignmentId).getOrThrow()
                val params = listOf(
                    PassedParamForCommand("ContactId", info["ContactId"]),
                    PassedParamForCommand("CustomerId", info["ContactId"]),
                    PassedParamForCommand("ContactAddressId", info["ContactAddressId"]),
                    PassedParamForCommand("ConstPlanId", plan.assignmentId.toString()),
                    PassedParamForCommand("CompanyId", repo.getCompanyId()?.toString()),
                    PassedParamForCommand("isNew", "true")
                )
                command.postValue(ScreenCommand.StartCommand("anew/contact_addresses/contact_addresses_details.vwd", params))
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    fun viewAppointment(eventId: String) {
        setLoading(true, true)
        viewModelScope.launch {
            try {
                val params = repo.loadAppointmentInfo(eventId).getOrThrow()
                // "Command" names the screen to open, every other entry is passed to it.
                val cmd = params.entries.firstOrNull { it.key.equals("Command", ignoreCase = true) }?.value
                    ?: throw MessageThrowable("Η παράμετρος εντολής δεν έχει οριστεί στις παραμέτρους του ερωτήματος")
                val passed = params.filterKeys { !it.equals("Command", ignoreCase = true) }
                    .map { PassedParamForCommand(it.key, it.value) }
                command.postValue(ScreenCommand.StartCommand(cmd, passed))
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    fun moveAppointment(eventId: String, minuteOfDay: Int) {
        setLoading(true, true)
        viewModelScope.launch {
            try {
                if (repo.checkAllowWork()) {
                    // The minute of day is split into hour and minute: 570 gives 9 and 30, and
                    // 1500 gives 25 % 24 = 1 and 0.
                    repo.changeAppointmentDate(eventId, minuteOfDay / 60 % 24, minuteOfDay % 60).getOrThrow()
                    // Reloads the same day; appointmentsScrolled is still true, so the view keeps
                    // its position.
                    loadAppointments()
                } else {
                    showWarning("Παρακαλώ ξεκινήστε την βάρδια σας πριν εκτελέσετε οποιαδήποτε ενέργεια")
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * An empty slot of the day view was picked: the user chooses which kind of activity to create.
     */
    fun newActivityFromCalendar(minuteOfDay: Int) {
        viewModelScope.launch {
            try {
                if (!repo.checkAllowWork()) {
                    showWarning("Παρακαλώ ξεκινήστε την βάρδια σας πριν εκτελέσετε οποιαδήποτε ενέργεια")
                    return@launch
                }
                val types = repo.getActivitiesIncludedInCalendar().getOrThrow()
                // One type skips the chooser. With several, the view asks the user and is expected
                // to call createNewActivityFromCalendar with the chosen type.
                when {
                    types.isEmpty() -> showWarning("Δεν υπάρχουν τύποι δραστηριοτήτων για το ημερολόγιο")
                    types.size == 1 -> createNewActivityFromCalendar(types.first(), minuteOfDay)
                    else -> command.postValue(MainScreenCommand.SelectActivityType(types, minuteOfDay))
                }
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    fun createNewActivityFromCalendar(type: CalendarActivityType, minuteOfDay: Int) {
        val companyId = repo.getCompanyId()
        if (companyId == null) {
            showWarning("Πρέπει να επιλέξετε μια εταιρεία")
            return
        }
        val start = appointmentDay.clone() as Calendar
        // A negative minute of day keeps the time of day already held in appointmentDay.
        if (minuteOfDay >= 0) {
            start.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60 % 24)
            start.set(Calendar.MINUTE, minuteOfDay % 60)
        }
        // Only the seconds are cleared; startTime below is passed as epoch milliseconds.
        start.set(Calendar.SECOND, 0)
        val params = listOf(
            PassedParamForCommand("startTime", start.time.time.toString()),
            PassedParamForCommand("title", type.description),
            PassedParamForCommand("type", type.id.toString()),
            PassedParamForCommand("CompanyId", companyId.toString())
        )
        command.postValue(ScreenCommand.StartCommand(type.path, params))
    }

    private fun startEventAction(def: CustomDashboardViewDefinition, executeAction: String, action: ContextAction,
                                 cursorRow: CursorRow, kind: String) {
        // An action of the definition named executeAction wins; the passed action is used only
        // when none has that name.
        val target = def.actions.firstOrNull { it.actionName == executeAction } ?: action
        val params = target.params.toMutableList()
        // Each of the public entry points below passes its own fixed kind value.
        params.add(PassedParamForCommand("type", kind))
        command.postValue(ScreenCommand.StartCommand(target.command, params, target.exception, cursorRow))
    }

    fun startActionAppoints(def: CustomDashboardViewDefinition, executeAction: String, action: ContextAction, cursorRow: CursorRow) =
        startEventAction(def, executeAction, action, cursorRow, "3")

    fun startActionRequests(def: CustomDashboardViewDefinition, executeAction: String, action: ContextAction, cursorRow: CursorRow) =
        startEventAction(def, executeAction, action, cursorRow, "9")

    fun startActionTasks(def: CustomDashboardViewDefinition, executeAction: String, action: ContextAction, cursorRow: CursorRow) =
        startEventAction(def, executeAction, action, cursorRow, "4")
    //endregion

    //region Map
    private suspend fun loadMapData() {
        // With the map off, nothing is loaded or posted.
        if (!repo.getUseMap()) return
        try {
            _mapData.postValue(repo.loadMapData(appointmentDay.clone() as Calendar).getOrThrow())
        } catch (e: Throwable) {
            reportError(e, true)
        }
    }
    //endregion

    //region Side widgets
    private fun loadSideWidgets() {
        // Cancels a build still running, so only the latest one posts its list.
        widgetJob?.cancel()
        widgetJob = viewModelScope.launch {
            try {
                // Keeps the parsed definitions and shown layouts of the current widgets, so
                // buildWidget does not parse their files again and each widget keeps the layout it
                // was on.
                val current = _sideWidgets.value?.filterIsInstance<SideWidget.Widget>() ?: listOf()
                val list = mutableListOf<SideWidget>()
                if (repo.getShowWeather()) list.add(SideWidget.Weather.Loading)
                if (repo.getShowSales()) list.add(buildSalesWidget())
                val active = repo.getActiveWidgets()
                mainCommand?.widgets?.filter { active.contains(it.id) }?.forEach { info ->
                    val old = current.firstOrNull { it.info.id == info.id }
                    list.add(buildWidget(info, old?.definition, old?.currentLayout))
                }
                // Posted first with Weather.Loading, so sales and custom widgets appear without
                // waiting for location and network. Weather is always first when present, which is
                // what the check below relies on.
                _sideWidgets.postValue(list.toList())
                if (list.firstOrNull() is SideWidget.Weather) _sideWidgets.postValue(listOf(buildWeatherWidget()) + list.drop(1))
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    /**
     * The weather at the device's last known location, or the state that tells what it lacks: the
     * location permission, a location or an answer of the weather service.
     */
    private suspend fun buildWeatherWidget(): SideWidget.Weather {
        // Checked in order: permission, then location, then the weather answer; the first one
        // missing decides the state.
        if (!SFAApplication.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return SideWidget.Weather.NoPermission
        val location = repo.getCurrentLocation().getOrNull() ?: return SideWidget.Weather.NoLocation
        val info = repo.getWeatherInfo(location).getOrNull() ?: return SideWidget.Weather.NoInternet
        val weather = info.weather.firstOrNull()
        // getIdentifier returns 0 when no string resource has that name, and wi_01d is used then,
        // also when the weather list was empty.
        val icon = app.resources.getIdentifier("wi_${weather?.icon}", "string", app.packageName).takeIf { it != 0 } ?: R.string.wi_01d
        // Math.round on the Double temperature gives a whole number.
        return SideWidget.Weather.Info(icon, weather?.description ?: "", Date().toString("dd/MM HH:mm"),
            "${Math.round(info.main.temp)} ℃", info.name)
    }

    private suspend fun buildSalesWidget(): SideWidget.Sales {
        // A failed load and an empty result give different messages, both with no chart data.
        val rows = repo.loadSales().getOrNull()
            ?: return SideWidget.Sales(listOf(), null, getString("Υπήρξε πρόβλημα κατά τη φόρτωση των πωλήσεων"))
        if (rows.isEmpty()) return SideWidget.Sales(listOf(), null, getString("Δεν υπάρχουν δεδομένα πωλήσεων"))
        val labels = mutableListOf<String>()
        val entries = mutableListOf<BarEntry>()
        rows.forEach { row ->
            val month = row["month"] ?: return@forEach
            val value = row["value"]?.toFloatOrNull() ?: return@forEach
            entries.add(BarEntry(labels.size.toFloat(), value))
            labels.add(repo.getMonthName(month) ?: month)
        }
        return SideWidget.Sales(labels, BarDataSet(entries, ""))
    }

    private suspend fun buildWidget(info: WidgetInfo, currentDef: CustomDashboardViewDefinition?,
                                    currentLayout: CustomViewLayout?): SideWidget.Widget {
        // The definition file is parsed on the IO dispatcher only when no definition is passed in.
        val definition = currentDef ?: withContext(Dispatchers.IO) {
            CustomDashboardViewDefinition().apply { parse(app, info.file, arrayListOf()) }
        }
        val layout = currentLayout ?: definition.firstLayout
        // A failed data load is logged and the widget is still shown with an empty row, so one
        // widget cannot fail the whole list.
        val data = try {
            val entity = definition.getEntityFromIdOrDefault(layout?.entityID)
            withContext(Dispatchers.IO) { entity?.load(app, CursorRow()) } ?: CursorRow()
        } catch (e: Throwable) {
            repo.logError(e)
            CursorRow()
        }
        return SideWidget.Widget(info, definition, data, layout)
    }

    /**
     * Shows the next layout of a widget that has more than one.
     */
    fun switchWidget(id: String) {
        viewModelScope.launch {
            // Works on a copy and posts it, replacing only the widget with this id.
            val widgets = _sideWidgets.value?.toMutableList() ?: return@launch
            val index = widgets.indexOfFirst { it is SideWidget.Widget && it.info.id == id }
            val widget = widgets.getOrNull(index) as? SideWidget.Widget ?: return@launch
            // Widgets with a single layout ignore the switch.
            if (widget.definition.layoutsCount <= 1) return@launch
            widgets[index] = buildWidget(widget.info, widget.definition, widget.definition.getNextLayout(widget.currentLayout))
            _sideWidgets.postValue(widgets)
        }
    }

    /**
     * A widget click runs the layout's click command or the widget's onClick handler action.
     * A click on the weather asks for the location permission it lacks, or loads it again.
     */
    fun widgetClicked(widget: SideWidget) {
        if (widget is SideWidget.Weather.NoPermission) return command.postValue(ScreenCommand.AskForPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        if (widget is SideWidget.Weather) return loadSideWidgets()
        if (widget !is SideWidget.Widget) return
        val definition = widget.definition
        val handlerCommand = definition.eventHandlers
            .firstOrNull { it.eventName.equals("onClick", ignoreCase = true) }?.command
        // The layout's click command wins when not blank. Otherwise the onClick handler command is
        // used with its "action:" prefix removed. With neither, or with no action of that name,
        // nothing happens.
        val actionName = widget.currentLayout.onClickCommand?.takeIf { it.isNotBlank() }
            ?: handlerCommand?.removePrefix("action:")
            ?: return
        val action = definition.actions.firstOrNull { it.actionName == actionName } ?: return
        command.postValue(ScreenCommand.ExecuteAction(action, widget.data))
    }

    override fun gotPermission(permission: String) {
        // A granted location permission rebuilds the side widgets, so the weather is tried again.
        if (permission == Manifest.permission.ACCESS_FINE_LOCATION) loadSideWidgets()
    }
    //endregion

    //region Ex-van
    private suspend fun updateExVanState() {
        // Transfer result: null or empty means no transfer yet, TRANSFER_OK means sent, and any
        // other text is the error stored by actExVanRegisterTransfer. When no use is started, the
        // report data decides: none, error set, received set, or still waiting.
        val state = when {
            !repo.allowExVan() -> ExVanState.Disabled
            repo.exVanStarted() -> when (repo.exVanTransferResult()) {
                null, "" -> ExVanState.Started.NoTransfer
                TRANSFER_OK -> ExVanState.Started.TransferSent
                else -> ExVanState.Started.TransferError
            }
            else -> {
                val report = repo.loadReportData()
                when {
                    report == null -> ExVanState.NotStarted.ReportReady
                    !report.error.isNullOrBlank() -> ExVanState.NotStarted.ReportError
                    !report.received.isNullOrBlank() -> ExVanState.NotStarted.ReportSuccess
                    else -> ExVanState.NotStarted.ReportWaiting
                }
            }
        }
        _exVanState.postValue(state)
    }

    fun toggleExVan() {
        // Disabled, or no value yet, does nothing.
        when (_exVanState.value) {
            is ExVanState.Started -> stopExVan()
            is ExVanState.NotStarted -> startExVan()
            else -> Unit
        }
    }

    private fun startExVan() {
        viewModelScope.launch {
            try {
                val companyId = repo.getCompanyId() ?: throw MessageThrowable("Πρέπει να επιλέξετε μια εταιρεία")
                val warehouseId = repo.getWarehouseId() ?: throw MessageThrowable("Δεν έχει επιλεγεί αποθήκη")
                // Only the main warehouse of the company can be used, when it has one.
                val (mainId, mainName) = repo.getMainWarehouse(companyId).getOrThrow()
                // Refused only when the company has a main warehouse and a different warehouse is
                // selected.
                if (mainId != null && mainId != warehouseId) {
                    showMessage(getString("Η χρήση πρέπει να γίνει από την κεντρική αποθήκη %s", mainName ?: ""))
                    return@launch
                }
                val params = listOf(
                    PassedParamForCommand("WarehouseId", warehouseId.toString()),
                    PassedParamForCommand("CompanyId", companyId.toString())
                )
                command.postValue(ScreenCommand.StartCommand("anew/exvan/initial_load.vwd", params))
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    private fun stopExVan() {
        viewModelScope.launch {
            setLoading(true)
            try {
                // Unsent documents are checked first; a stop is only offered when there are none.
                val unsent = repo.countUnsentDocuments().getOrThrow()
                val used = repo.countUsedDocuments().getOrThrow()
                when {
                    unsent > 0 -> _mainDialog.postValue(MainDialog.ExVanUnsent(unsent))
                    used > 0 -> _mainDialog.postValue(MainDialog.ExVanStop(used))
                    else -> _mainDialog.postValue(MainDialog.ExVanStopMessage)
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Runs only after a Yes in mainDialogFinished. The state is refreshed even when the stop
     * failed.
     */
    private suspend fun doStopExVan() {
        try {
            repo.stopCurrentUse().getOrThrow()
            repo.setTransferResult("")
            showWarning("Η χρήση έκλεισε")
        } catch (e: Throwable) {
            reportError(e)
        }
        updateExVanState()
    }

    /**
     * Unsent documents are sent from the upload screen.
     */
    fun showUnsentDocuments() {
        doStartSync(true)
    }

    fun showExVanReport() {
        if (_exVanState.value !is ExVanState.Started) {
            showWarning("Η αναφορά είναι διαθέσιμη μόνο όταν η χρήση είναι ανοιχτή")
            return
        }
        command.postValue(ScreenCommand.StartCommand("anew/exvan/report.vwd", listOf()))
    }

    fun actExVanRegisterTransfer() {
        viewModelScope.launch {
            setLoading(true)
            try {
                repo.registerTransfer().getOrThrow()
                // The stored result is what updateExVanState reads: TRANSFER_OK on success, the
                // error text (or "error") on failure.
                repo.setTransferResult(TRANSFER_OK)
            } catch (e: Throwable) {
                repo.setTransferResult(e.message ?: "error")
                reportError(e)
            } finally {
                // In finally, so the state shows either outcome before the loading flag is
                // cleared.
                updateExVanState()
                setLoading(false)
            }
        }
    }

    /**
     * Sends the return report of the closed use (a report still waiting is not sent again), keeps
     * its job and polls the job until the answer; the wait can be cancelled from the waiting
     * dialog (see [cancelWaitReport]).
     */
    fun actExVanOnlineReport() {
        reportJob?.cancel()
        reportJob = viewModelScope.launch {
            command.postValue(MainScreenCommand.ShowWaiting(true))
            var report = repo.loadReportData()
            try {
                // Example: an earlier report with received or error already set is finished, so a
                // new one is sent; a report with neither set is only waited on again.
                if (report == null || !report.received.isNullOrBlank() || !report.error.isNullOrBlank()) {
                    // org.json's put with a null value removes the name, so ids that are not
                    // chosen are left out of SourceData.
                    val source = JSONObject().put("CompanyID", repo.getCompanyId()?.toString())
                        .put("CompanySiteID", repo.getSiteId()?.toString()).put("WarehouseID", repo.getWarehouseId()?.toString())
                    val data = JSONObject().put("EntityID", UUID.randomUUID().toString()).put("SourceData", source)
                    val jobId = repo.sendOnlineReturnReport(data).getOrThrow()
                    // The new report has only its job id and posted time in DATE_FORMAT; received
                    // and error start as null.
                    report = ExVanReportData(jobId, Date().toString(DATE_FORMAT), null, null)
                    repo.updateReportData(jobId, posted = report.posted, init = true).getOrThrow()
                }
                // Suspends until the answer. Cancelling reportJob ends the wait, and finally still
                // dismisses the waiting dialog.
                val answer = repo.waitForResultFor(report.jobId)
                if (answer.hasError) {
                    // The answer is saved with the report, so updateExVanState afterwards shows
                    // ReportError or ReportSuccess.
                    repo.updateReportData(report.jobId, posted = report.posted, error = answer.errorMessage).getOrThrow()
                    reportError(answer.error)
                } else {
                    repo.updateReportData(report.jobId, posted = report.posted, received = Date().toString(DATE_FORMAT)).getOrThrow()
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                command.postValue(MainScreenCommand.DismissWaiting)
                updateExVanState()
            }
        }
    }

    fun cancelWaitReport() {
        reportJob?.cancel()
        // Cleared so a later cancel has nothing to act on.
        reportJob = null
        command.postValue(MainScreenCommand.DismissWaiting)
    }
    //endregion

    //region Work shift
    private suspend fun updateShiftState() {
        val config = repo.getShiftConfig().getOrNull()
        val state = when {
            // A missing or failed config, or a disabled one, gives Disabled; otherwise an active
            // shift id decides between Started and NotStarted.
            config == null || !config.enabled -> ShiftState.Disabled
            repo.getActiveShiftId().getOrNull() != null -> ShiftState.Started
            else -> ShiftState.NotStarted
        }
        _shiftState.postValue(state)
    }

    fun showWorkShift() {
        // Passes true in every state except Started.
        command.postValue(MainScreenCommand.ShowWorkShiftDialog(_shiftState.value != ShiftState.Started))
    }

    fun workShiftChanged() {
        viewModelScope.launch { updateShiftState() }
    }
    //endregion

    //region Screens
    fun showSettings() {
        command.postValue(ScreenCommand.StartActivity(SettingsActivity::class.java))
    }

    fun showCalendar() {
        // A company is required before the calendar opens.
        if (repo.getCompanyId() == null) {
            showMessage("Πρέπει να επιλέξετε μια εταιρεία")
        } else {
            command.postValue(ScreenCommand.StartIntent(false, MainViewModelShowCalendarCmdClosure1x1))
        }
    }

    fun showPlanAppointments() {
        viewModelScope.launch(block = MainViewModelShowPlanAppointmentsClosure(this))
    }

    /**
     * True when the licensed module allows the configuration files under [path].
     */
    suspend fun checkLicence(path: String): Boolean {
        // On a refused path the user is told, and the false result lets callers stop.
        val allowed = repo.getModule().allow(path)
        if (!allowed) showMessage("Η λειτουργία δεν περιλαμβάνεται στην άδεια χρήσης")
        return allowed
    }
    //endregion

    //region Sync
    fun showSyncDashboardDialog() {
        viewModelScope.launch {
            try {
                _mainDialog.postValue(MainDialog.SyncDashboard(buildSyncDashboardData()))
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    private suspend fun buildSyncDashboardData(): SyncDashboardData {
        val lastSync = repo.getLastSync()
        val lastImages = repo.getLastImageSync()
        return SyncDashboardData(
            lastSync = if (lastSync == 0L) "-" else DateTimeUtils.prettify(Date(lastSync), DateTimeUtils.DateMode.DATETIME, app),
            lastImages = if (lastImages == 0L) "-" else DateTimeUtils.prettify(Date(lastImages), DateTimeUtils.DateMode.DATETIME, app),
            dbSize = Formatter.formatShortFileSize(app, repo.getDatabaseSize()),
            uploadInfo = repo.getPendingEntities().getOrDefault(0).toString(),
            pendingInfo = repo.getPendingJobIds().getOrDefault(listOf()).size.toString(),
            deviceName = repo.getDeviceName(),
            userName = repo.getUserName() ?: ""
        )
    }

    fun dashboardClosed() {
        _mainDialog.postValue(null)
    }

    /**
     * A download replaces the database, so open documents are announced first.
     */
    fun startSync() {
        viewModelScope.launch {
            try {
                // A failed count is taken as 0, so the sync starts without the warning.
                val pending = repo.getPendingEntities().getOrDefault(0)
                if (pending > 0) {
                    _mainDialog.postValue(MainDialog.SyncStartWarning)
                } else {
                    doStartSync(false)
                }
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    private fun doStartSync(upload: Boolean) {
        // Any open dialog is closed before the sync screen takes over.
        _mainDialog.postValue(null)
        command.postValue(MainScreenCommand.StartSync(upload))
    }

    /**
     * The upload runs in the sync screen; true tells the caller it was taken over.
     */
    fun startUpload(): Boolean {
        doStartSync(true)
        return true
    }

    fun syncError(message: String) {
        _syncProgress.postValue(null)
        showWarning(message, true)
    }

    fun syncFinished(successful: Boolean) {
        _syncProgress.postValue(null)
        // The summary carries the last sync details and whether the sync succeeded.
        _mainDialog.postValue(MainDialog.SyncSummary(repo.getLastSyncDetails(), successful))
    }

    fun cancelSync() {
        _mainDialog.postValue(MainDialog.SyncCancelWarning)
    }

    fun retrySync(id: UUID) {
        doStartSync(false)
    }

    fun showDownloadDetails() {
        _mainDialog.postValue(MainDialog.SyncSummary(repo.getLastSyncDetails(), false))
    }

    fun showUploadDetails() {
        doStartSync(true)
    }

    fun showPendingDetails() {
        command.postValue(ScreenCommand.StartCommand("anew/sync/pending.vwd", listOf()))
    }

    fun checkPendingJobs() {
        viewModelScope.launch {
            setLoading(true)
            try {
                val ids = repo.getPendingJobIds().getOrThrow()
                if (ids.isEmpty()) {
                    showWarning("Δεν υπάρχουν εκκρεμείς εργασίες")
                } else {
                    val statuses = repo.retrieveAndUpdateJobStatus(ids).getOrThrow()
                    showWarning(getString("Ολοκληρώθηκαν %s από %s εργασίες",
                        statuses.count { it.value }.toString(), ids.size.toString()))
                }
                _mainDialog.postValue(MainDialog.SyncDashboard(buildSyncDashboardData()))
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    fun downloadImages() {
        setLoading(true)
        // The dialog opens at progress 0 before the download job starts on the IO dispatcher.
        _mainDialog.postValue(MainDialog.ImageDownload(getString("Έναρξη λήψης"), 0))
        val files = listOf("itemsimages" to "images", "itemcategoryimages" to "images")
        viewModelScope.launch(Dispatchers.IO, block = MainViewModelDownloadImagesClosure(this, files, mutableListOf()))
    }

    fun downloadSettings() {
        viewModelScope.launch {
            setLoading(true)
            try {
                repo.downloadAllConfigs().getOrThrow()
                showWarning("Οι ρυθμίσεις ενημερώθηκαν")
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }
    //endregion

    //region Main dialogs
    /**
     * Handles the answers of the dialogs this view model shows; true when the dialog was one of
     * them.
     */
    fun mainDialogFinished(id: Int, response: MainDialogResponse, data: Map<String, Any?>): Boolean {
        when (id) {
            // Either warning closes on any answer; only Yes starts a download sync.
            MainDialog.SchemaWarning.id, MainDialog.SyncStartWarning.id -> {
                _mainDialog.postValue(null)
                if (response == MainDialogResponse.Yes) doStartSync(false)
            }
            // Dialog types are matched through the id of a freshly built instance.
            MainDialog.SyncSummary("", false).id -> {
                // Ignore is the share button and keeps the summary open.
                if (response == MainDialogResponse.Ignore) {
                    shareMessage(repo.getLastSyncDetails())
                } else {
                    _mainDialog.postValue(null)
                    // A true main_view_model_data entry reloads the main screen; any other answer
                    // reopens the sync dashboard.
                    if (data["main_view_model_data"] as? Boolean == true) {
                        viewModelScope.launch { refresh() }
                    } else {
                        showSyncDashboardDialog()
                    }
                }
            }
            MainDialog.SyncCancelWarning.id -> {
                _mainDialog.postValue(null)
                // Yes clears the sync progress; any answer closes the warning.
                if (response == MainDialogResponse.Yes) _syncProgress.postValue(null)
            }
            MainDialog.ExVanStop(0).id, MainDialog.ExVanStopMessage.id -> {
                _mainDialog.postValue(null)
                // The use is stopped only on Yes.
                if (response == MainDialogResponse.Yes) viewModelScope.launch { doStopExVan() }
            }
            MainDialog.ImageDownload("", 0).id, MainDialog.SyncDashboard(EMPTY_DASHBOARD).id -> _mainDialog.postValue(null)
            else -> return false
        }
        // Reached for every handled id; unknown ids returned false above.
        return true
    }
    //endregion

    //region Company selection
    fun selectCompany() {
        val siteId = repo.getSiteId()
        companyDataSelected(repo.getCompanyId(), siteId, repo.getWarehouseId())
    }

    fun companyDataSelected(companyId: UUID?, siteId: UUID?, warehouseId: UUID?) {
        // Each call takes a new number, and a result is posted only while its number is still the
        // latest. Example: calls 1 and 2 run together and call 1 finishes last; 1 != 2, so its
        // lists are dropped.
        val request = ++companyRequest
        viewModelScope.launch {
            setLoading(true)
            try {
                // the lists of the latest choice only: an earlier choice's lists may come in after them
                buildCompanyChooseData(companyId, siteId, warehouseId).let { if (request == companyRequest) _mainDialog.postValue(MainDialog.CompanyChoose(it)) }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Counted up only in companyDataSelected.
     */
    private var companyRequest = 0

    /**
     * When only the company is known its defaults fill in the site and the warehouse.
     */
    private suspend fun buildCompanyChooseData(companyId: UUID?, siteId: UUID?, warehouseId: UUID?): CompanyChooseData {
        var site = siteId
        var warehouse = warehouseId
        // Only when the company is known and both site and warehouse are null is the warehouse
        // filled in, from the company's main warehouse.
        if (companyId != null && siteId == null && warehouseId == null) {
            repo.getMainWarehouse(companyId).getOrNull()?.first?.let { warehouse = it }
        }
        val companies = repo.getAllCompanies().getOrThrow().map { SpinnerItem(it.key, it.value) }
        val sites = if (companyId == null) listOf() else
            repo.getCompanySites(companyId).getOrThrow().map { SpinnerItem(it.key, it.value) }
        // A company with exactly one site gets that site picked.
        if (site == null && sites.size == 1) site = sites.first().id
        val warehouses = if (companyId == null || site == null) listOf() else
            repo.getSiteWarehouses(companyId, site!!).getOrThrow().map { SpinnerItem(it.key, it.value) }
        // A warehouse not in the chosen site's list is cleared, including a main warehouse filled
        // in above; with no site the list is empty, so the warehouse is always cleared.
        if (warehouses.none { it.id == warehouse }) warehouse = null
        return CompanyChooseData(companyId, companies, site, sites, warehouse, warehouses)
    }

    fun saveCompanySelections(companyId: UUID?, siteId: UUID?, warehouseId: UUID?) {
        viewModelScope.launch {
            setLoading(true)
            try {
                when {
                    // Checked in order company, site, warehouse; the first one missing is reported
                    // and nothing is saved.
                    companyId == null -> showWarning("Πρέπει να επιλέξετε μια εταιρεία", true)
                    siteId == null -> showWarning("Πρέπει να επιλέξετε ένα υποκατάστημα", true)
                    warehouseId == null -> showWarning("Πρέπει να επιλέξετε μια αποθήκη", true)
                    else -> {
                        // The old TIN must be read before saving, so that its topic can be left
                        // afterwards.
                        val oldTin = repo.loadCompanyTin().getOrNull()
                        repo.saveCompanySelections(companyId, siteId, warehouseId).getOrThrow()
                        // After the save the topics are updated, the dialog closed, and the header
                        // and main screen reloaded for the new company.
                        updateFirebaseTopics(oldTin)
                        _mainDialog.postValue(null)
                        loadMenuInfo()
                        refresh()
                    }
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Notifications are sent per company TIN: the topic of the previous company is left and the
     * new one joined.
     */
    private suspend fun updateFirebaseTopics(oldTin: String?) {
        val newTin = repo.loadCompanyTin().getOrNull()
        // The same TIN, including both null, changes nothing. Topics are named "tin" followed by
        // the TIN.
        if (oldTin == newTin) return
        val topics = repo.firebaseTopics.toMutableSet()
        if (!oldTin.isNullOrBlank()) {
            repo.unsubscribeFrom("tin$oldTin")
            topics.remove("tin$oldTin")
        }
        if (!newTin.isNullOrBlank()) {
            repo.subscribeTo("tin$newTin")
            topics.add("tin$newTin")
        }
        // The stored topic set is written back, so it matches the subscriptions just made.
        repo.firebaseTopics = topics
    }

    fun discardCompanySelections() {
        _mainDialog.postValue(null)
    }
    //endregion

    override fun newRemoteMessage(title: String, body: String?) {
        // A null body is shown as an empty message under the title.
        showMessage(body ?: "", title)
    }

    companion object {
        /**
         * Written by actExVanRegisterTransfer on success and compared in updateExVanState.
         */
        private const val TRANSFER_OK = "OK"
        /**
         * Format of the report's posted and received times.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
        /**
         * Used only to build a dashboard dialog whose id mainDialogFinished compares against.
         */
        private val EMPTY_DASHBOARD = SyncDashboardData("", "", "", "", "", "", "")
    }
}
