/*
 * Drives the main screen: it keeps LiveData for the open dialog, sync progress, side widgets, the
 * constant plan of a chosen day, the calendar, drafts and the Ex-Van state, and turns user actions
 * into ScreenCommand posts that the screen carries out. On creation it loads the main screen
 * command definition, binds to the sync service and sets up the calendar's columns and colours.
 * Once the service connects, this object registers itself as the sync client, so progress, errors
 * and completion come back through updateProgress, showError and syncFinished. Most repository
 * work runs in viewModelScope coroutines that post their results to LiveData. mainDialog holds one
 * dialog at a time, and mainDialogFinished routes each answer by the dialog's id.
 */
package gr.dorbeno.sfa.main.viewmodels

import android.animation.ArgbEvaluator
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.IBinder
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.google.firebase.messaging.FirebaseMessaging
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.settings.SettingsActivity
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.MainCommand
import gr.dorbeno.sfa.commands.appcommands.WidgetInfo
import gr.dorbeno.sfa.data.repos.MainRepository
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.main.commands.MainScreenCommand
import gr.dorbeno.sfa.main.model.CompanyChooseData
import gr.dorbeno.sfa.main.model.ConstantPlan
import gr.dorbeno.sfa.main.model.ExVanState
import gr.dorbeno.sfa.main.model.MainDialog
import gr.dorbeno.sfa.main.model.MainDialogResponse
import gr.dorbeno.sfa.main.model.MainWidget
import gr.dorbeno.sfa.main.model.SideWidget
import gr.dorbeno.sfa.main.model.SpinnerItem
import gr.dorbeno.sfa.main.model.SyncDashboardData
import gr.dorbeno.sfa.screens.base.BaseViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardViewDefinition
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomViewLayout
import gr.dorbeno.sfa.service.sync_old.SyncClient
import gr.dorbeno.sfa.service.sync_old.SyncProgress
import gr.dorbeno.sfa.service.sync_old.SyncService
import gr.dorbeno.sfa.service.sync_old.SyncServiceImpl
import gr.dorbeno.sfa.sync.ui.entitiesscreen.EntitiesScreen
import gr.dorbeno.sfa.ui.AppTheme
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataDescription
import gr.dorbeno.sfa.ui.calendar.palette.CalendarColorPalette
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.Mediator
import gr.dorbeno.sfa.utils.NumberUtils
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.toColor
import gr.dorbeno.sfa.utils.withAlpha
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * With runInit false nothing is loaded or bound; calendarDataDescription is lateinit and throws
 * when read before initializeCalendar has run.
 */
class MainViewModel(application: Application,
                    repo: MainRepository,
                    dispatchers: IDispatchers,
                    runInit: Boolean = true)
    : BaseViewModel<MainRepository>(application, repo, dispatchers),
        IFirstScreenViewModel, IDrawerViewModel, SyncClient, ServiceConnection {
    companion object {
        /**
         * Key in the params map given to mainDialogFinished for the sync summary; a Boolean true
         * under it makes closing the summary run performChecks with clearing, and any other value
         * shows the sync dashboard instead.
         */
        const val DIALOG_DATA = "main_view_model_data"
    }

    /**
     * Set only while bound: onServiceConnected assigns it and unbindService clears it, both under
     * the object lock. Every call through it is null-safe, so sync actions before the binding
     * arrives reach no service.
     */
    private var service: SyncService? = null
    /**
     * Kept so that a new side widget load cancels the one still running, and so that onCleared can
     * cancel it.
     */
    private var widgetLoadJob: Job? = null
    /**
     * Kept so that a quick repeat of switchWidget cancels the layout switch that is still running.
     */
    private var switchJob: Job? = null

    /**
     * Read from the repository on every access, not cached.
     */
    val hasMap: Boolean get() = repo.getUseMap()
    // Whether the licence allows Ex-Van, and whether a use is started, as observable sources of
    // exVanState.
    private val allowExVanLiveData = MutableLiveData<Boolean>()
    /**
     * Seeded synchronously so exVanState has a starting value; allowExVanLiveData stays empty
     * until the first activityResume, so toggleExVan does nothing before then.
     */
    private val useStartedLiveData = MutableLiveData(repo.exVanStarted())
    /**
     * Built by Mediator from the two Ex-Van sources and the closure, so a post to either source
     * feeds this value.
     */
    val exVanState: LiveData<ExVanState> = Mediator(allowExVanLiveData,
            useStartedLiveData, MainViewModelExVanStateClosure)
    /**
     * The Calendar inside is changed in place by moveConstantPlanDay and posted again, so
     * observers get the same object carrying the new date.
     */
    override val constantPlanDay = MutableLiveData<Calendar>(Calendar.getInstance())
    override val constantPlans = MutableLiveData<List<ConstantPlan>>()
    val mainDialog = MutableLiveData<MainDialog?>()
    /**
     * Null when no sync is running or the service reported an empty progress list.
     */
    val syncProgressData = MutableLiveData<List<SyncProgress>?>()
    /**
     * This value and the main widget type are read once when the object is built and are not
     * refreshed afterwards.
     */
    override val useWeather: LiveData<Boolean> = MutableLiveData(repo.getShowWeather())
    override val mainWidgetTypeLive: LiveData<MainWidget?> = MutableLiveData(MainWidget.fromValue(repo.prefs.mainWidgetType))
    override val activeWidgetsLive = MutableLiveData<List<SideWidget>>()
    /**
     * An empty string means no draft; otherwise it holds the message for the draft category that
     * checkForDrafts found first.
     */
    override val hasDraft = MutableLiveData<String>()

    /**
     * Day shown by the calendar; together with the company id it is a source of calendarData.
     */
    private val calendarDay = MutableLiveData<Calendar>(Calendar.getInstance())
    override lateinit var calendarDataDescription: CalendarDataDescription
    /**
     * Built by Mediator from the calendar day and the selected company id through the closure.
     */
    override val calendarData = Mediator(calendarDay, repo.prefs.companyIdLive, MainViewModelCalendarDataClosure)
    /**
     * Stays null when loading fails or the factory returns another command type; loadSideWidgets
     * then finds no configured widgets.
     */
    override var mainCommand: MainCommand? = null

    init {
        // Tests or callers can pass false to build the object without loading the command, binding
        // the service or setting up the calendar.
        if (runInit) {
            initialize()
        }
    }

    private fun initialize() {
        // Runs in this order: the command first, then the service binding, then the calendar
        // description.
        loadCommand()
        initializeServiceConnection()
        initializeCalendar()
    }
    private fun loadCommand() {
        try {
            // Any throw from the factory is reported instead of escaping construction, and a
            // result of another type is dropped.
            val appCommand = CommandFactory.createCommand("anew/main_screen/main_screen.vwd")
            if (appCommand is MainCommand) {
                mainCommand = appCommand
            }
        } catch (e: Throwable) {
            reportError(e)
        }
    }
    private fun initializeServiceConnection() {
        // BIND_AUTO_CREATE lets the system create the service for the binding; the binder arrives
        // later in onServiceConnected, so service stays null until then.
        app.bindService(SyncServiceImpl.getIntent(app), this, Context.BIND_AUTO_CREATE)
    }

    internal fun initializeCalendar() {
        // The column names tell the calendar which field of each cursor row is the item id, title,
        // subtitle, start, end, type and status.
        calendarDataDescription = CalendarDataDescription()
        calendarDataDescription.setCalendarItemsBuilder(MainViewModelInitializeCalendarClosure)
        calendarDataDescription.idColumn = "ActivityId"
        calendarDataDescription.titleColumn = "customerName"
        calendarDataDescription.subtitleColumn = "address"
        calendarDataDescription.fromColumn = "StartDate"
        calendarDataDescription.toColumn = "FinishDate"
        calendarDataDescription.typeColumn = "ActivityKindId"
        calendarDataDescription.statusColumn = "StatusClassId"
        val colors = CalendarColorPalette()
        // Gray is used for any type id without an entry below.
        colors.setDefaultColor(Color.GRAY)

        // Colours are picked from the string array by fixed index; each following group registers
        // the colour as given for one type id and its variants with alpha 102 and 38 for two more
        // ids.
        val appointmentColors = app.resources.getStringArray(R.array.activity_colors)

        val phonecall = appointmentColors[1].toColor()
        colors.addColorForType(747, phonecall)//Phone call
        colors.addColorForType(113, phonecall.withAlpha(102))//Opportunity phones
        colors.addColorForType(334, phonecall.withAlpha(38))//Service phones

        val visit = appointmentColors[2].toColor()
        colors.addColorForType(530, visit)//Appointment
        colors.addColorForType(797, visit.withAlpha(102))//Opportunity visits
        colors.addColorForType(700, visit.withAlpha(38))//Service visits

        val serviceVisit = appointmentColors[4].toColor()
        colors.addColorForType(600, serviceVisit)//Service activities
        colors.addColorForType(70, serviceVisit.withAlpha(102))
        colors.addColorForType(844, serviceVisit.withAlpha(38))

        val obligation = appointmentColors[7].toColor()
        colors.addColorForType(292, obligation)//Obligations
        colors.addColorForType(825, obligation.withAlpha(102))
        colors.addColorForType(861, obligation.withAlpha(38))

        val emailWm = appointmentColors[6].toColor()
        colors.addColorForType(288, emailWm)//Email -WM
        colors.addColorForType(446, emailWm.withAlpha(102))
        colors.addColorForType(77, emailWm.withAlpha(38))

        val otherWm = appointmentColors[12].toColor()
        colors.addColorForType(946, otherWm)//Other -WM
        colors.addColorForType(71, otherWm.withAlpha(102))
        colors.addColorForType(510, otherWm.withAlpha(38))

        // This group registers only the base colour, with no alpha variants.
        val telemarketing = appointmentColors[0]
        colors.addColorForType(256, telemarketing.toColor())//Telemarketing

        calendarDataDescription.colorPalette = colors
    }

    /**
     * Any push message, whatever its title or body, only asks the screen to refresh its widgets.
     */
    override fun newRemoteMessage(title: String, body: String?) {
        command.postValue(MainScreenCommand.RefreshWidgets)
    }

    /**
     * Posting the current calendar data again makes observers redraw with it; then side widgets
     * and the day's plan reload and the startup checks run.
     */
    fun activityResume() {
        LogCat.log(MainViewModelActivityResumeClosure)
        val calendarDataValue = calendarData.value
        if (calendarDataValue != null)
            calendarData.postValue(calendarDataValue)
        loadSideWidgets()
        loadPlanForDay()
        performChecks()
        // The licence check is a suspending database read, so both Ex-Van sources are refreshed
        // in a coroutine.
        viewModelScope.launch {
            allowExVanLiveData.postValue(repo.allowExVan())
            useStartedLiveData.postValue(repo.exVanStarted())
        }
    }
    /**
     * Skipped completely while a sync is running. A schema mismatch shows the warning and stops
     * the rest; withClear drops the stored company choice when that company is no longer in the
     * list; with no company chosen the company dialog opens; drafts are checked last.
     */
    internal fun performChecks(withClear: Boolean = false) {
        LogCat.log(MainViewModelPerformChecksClosure)
        if (service?.isWorking() == true)
            return
        viewModelScope.launch {
            val schemaVersion = repo.currentSchemaVersion()
            val lastVersion = repo.lastSchemaVersion()
            if (schemaVersion != lastVersion) {
                mainDialog.postValue(MainDialog.SchemaWarning)
                return@launch
            }
            if (withClear) {
                val companies = repo.getAllCompanies()
                if (companies.hasError) {
                    reportError(companies.error!!)
                } else if (repo.getCompanyId() != null) {
                    // The companies result is read as pairs and matched on the key, so a stored id
                    // missing from the keys clears all selections.
                    val found = companies.value!!.toList().firstOrNull { it.first == repo.getCompanyId() }
                    if (found == null) {
                        repo.clearCompanySelections()
                    }
                }
            }
            if (repo.getCompanyId() == null) {
                doShowCompanyDialog(null, null, null)
            }
            checkForDrafts()
        }
    }

    fun showPlanAppointments() {
        // A selected company is required; without one only a message is shown.
        val companyId = repo.getCompanyId()
        if (companyId == null) {
            showMessage(getString(R.string.error_no_company_selected))
        } else
            command.postValue(ScreenCommand.StartIntent(intent = MainViewModelShowPlanAppointmentsCmdClosure(companyId,
                    repo.prefs.mapRecommendedLayout, repo.prefs.mapAvgDuration, repo.prefs.mapIntermediateTime, snackBarDuration)))
    }

    fun showCalendar() {
        // A selected company is required; without one only a message is shown.
        val companyId = repo.getCompanyId()
        if (companyId == null) {
            showMessage(getString(R.string.error_no_company_selected))
        } else
            command.postValue(ScreenCommand.StartIntent(intent = MainViewModelShowCalendarCmdClosure(companyId)))
    }

    fun showSettings() {
        command.postValue(ScreenCommand.StartActivity(SettingsActivity::class.java))
    }

    fun showSyncDashboardDialog() {
        viewModelScope.launch {
            updateSyncDashboardDialog()
        }
    }

    internal suspend fun updateSyncDashboardDialog() {
        // A stored timestamp of 0 means never and shows as "-"; any other value is formatted as
        // date and time in the application's context.
        val lastUpload = if (repo.getLastSync() == 0L) "-" else
            repo.getLastSync().let { DateTimeUtils.prettify(Date(it), DateTimeUtils.DateMode.DATETIME, getApplication<Application>()) }
        val lastIconDownload = if (repo.getLastImageSync() == 0L) "-" else
            repo.getLastImageSync().let { DateTimeUtils.prettify(Date(it), DateTimeUtils.DateMode.DATETIME, getApplication<Application>()) }
        val dbSize = NumberUtils.convertToAppropriateSize(repo.getDatabaseSize())
        // getOrDefault supplies 0 pending entities and an empty job list as defaults, so the
        // dashboard still opens after a failed count.
        val uploadCount = repo.getPendingEntities().getOrDefault(0).toString()
        val jobCount = repo.getPendingJobIds().getOrDefault(emptyList()).size.toString()
        val deviceName = repo.getDeviceName()
        val username = repo.getUserName()
        val data = SyncDashboardData(
                lastUpload, lastIconDownload, dbSize, uploadCount,
                jobCount, deviceName, username ?: "")
        // Posting the dashboard replaces whatever dialog is open.
        mainDialog.postValue(MainDialog.SyncDashboard(data))
    }

    /**
     * Dialogs are matched by id, so throwaway instances such as SyncSummary("", false),
     * ExVanStop(0) and ExVanStopMessage() are built only to read the id of that dialog kind; every
     * branch ends by returning false.
     */
    fun mainDialogFinished(id: Int, response: MainDialogResponse, params: Map<String, Any?>): Boolean {
        if (id == MainDialog.SchemaWarning.id) {
            // The schema warning closes on any answer, and only Yes starts a sync.
            mainDialog.value = null
            if (response == MainDialogResponse.Yes)
                doStartSync()
        } else if (id == MainDialog.SyncSummary("", false).id) {
            // Ignore shares the last sync details and leaves the summary open; every other answer
            // closes it.
            if (response == MainDialogResponse.Ignore) {
                shareMessage(repo.getLastSyncDetails())
            } else {
                mainDialog.value = null
                if (params[DIALOG_DATA] as? Boolean == true) {
                    performChecks(true)
                } else {
                    showSyncDashboardDialog()
                }
            }
        } else if (id == MainDialog.SyncCancelWarning.id) {
            mainDialog.value = null
            if (response == MainDialogResponse.Yes) {
                // Cancelling is only requested from the bound service; with no binding nothing is
                // cancelled.
                service?.cancelSync()
            }
        } else if (id == MainDialog.ExVanStop(0).id) {
            mainDialog.value = null
            if (response == MainDialogResponse.Yes) {
                viewModelScope.launch { doStopExVan() }
            }
        } else if (id == MainDialog.ExVanStopMessage().id) {
            mainDialog.value = null
            if (response == MainDialogResponse.Yes) {
                viewModelScope.launch { doStopExVan() }
            }
        } else if (id == MainDialog.SyncStartWarning.id) {
            mainDialog.value = null
            if (response == MainDialogResponse.Yes) {
                doStartSync()
            }
        }
        return false
    }

    /**
     * Needs the licence flag to be exactly true. A null started value counts as not started, so
     * the toggle tries to start Ex-Van.
     */
    fun toggleExVan() {
        val allow = allowExVanLiveData.value
        if (allow != true)
            return
        val started = useStartedLiveData.value
        if (started == true) {
            stopExVan()
        } else {
            startExVan()
        }
    }

    /**
     * Company and warehouse must both be chosen; each missing one throws with the same message,
     * which is caught and reported. The Ex-Van load itself is left to the initial_load command.
     */
    private fun startExVan() {
        viewModelScope.launch {
            try {
                val companyId = repo.getCompanyId()
                        ?: throw Throwable(getString(R.string.no_warehouse_selected))
                val whId = repo.getWarehouseId()
                        ?: throw Throwable(getString(R.string.no_warehouse_selected))

                // If the company has a main warehouse, the chosen warehouse must be that one, else
                // a message names it; with no main warehouse id any chosen warehouse is accepted.
                val (id, name) = repo.getMainWarehouse(companyId).getOrThrow
                if (id != null && id != whId) {
                    showMessage(app.getString(R.string.invalid_ex_van_warehouse, name ?: ""))
                    return@launch
                }

                val params = listOf(
                        PassedParamForCommand("WarehouseId", whId.toString()),
                        PassedParamForCommand("CompanyId", companyId.toString()))
                command.postValue(ScreenCommand.StartCommand(
                        "anew/exvan/initial_load.vwd", params))
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    /**
     * Unsent documents block stopping; used documents ask for confirmation showing their count, so
     * 0 unsent and 3 used posts ExVanStop(3); with neither, a plain confirmation is shown. Loading
     * is cleared in finally on every path.
     */
    private fun stopExVan() {
        viewModelScope.launch {
            setLoading(true)
            try {
                val unsent = repo.countUnsentDocuments().getOrThrow
                val used = repo.countUsedDocuments().getOrThrow
                if (unsent > 0) {
                    showMessage(getString(R.string.error_ex_van_close_with_unsent))
                } else if (used > 0) {
                    mainDialog.postValue(MainDialog.ExVanStop(used))
                } else {
                    mainDialog.postValue(MainDialog.ExVanStopMessage())
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * On success the started flag is read back from the repository rather than set to false, so
     * exVanState follows the stored state.
     */
    internal suspend fun doStopExVan() {
        val result = repo.stopCurrentUse()
        if (result.hasError) {
            reportError(result.error!!)
        } else {
            useStartedLiveData.postValue(repo.exVanStarted())
            showMessage(getString(R.string.ex_van_use_stopped))
        }
    }

    /**
     * Reports an error unless the Ex-Van state is Started.
     */
    fun showExVanReport() {
        if (exVanState.value != ExVanState.Started) {
            reportError(getString(R.string.error_ex_van_report_not_in_use))
            return
        }
        command.postValue(ScreenCommand.StartCommand("anew/exvan/report.vwd", listOf()))
    }

    fun sendFirebaseEvent(eventName: String) {
        val time = Calendar.getInstance()
        // The event time is the string form of the current Date.
        repo.logFirebaseEvent(eventName, bundleOf(
                "EVENT_TIME" to "${time.time}"))
    }

    override fun showCompanySelect() {
        doShowCompanyDialog(repo.getCompanyId(), repo.getSiteId(), repo.getWarehouseId())
    }

    /**
     * Closes any dialog first. With zero pending entities the sync starts at once; with any
     * pending, SyncStartWarning asks first and its Yes reaches doStartSync through
     * mainDialogFinished.
     */
    fun startSync() {
        viewModelScope.launch {
            mainDialog.postValue(null)
            val entities = repo.getPendingEntities()
            if (entities.hasError) {
                reportError(entities.error!!)
                return@launch
            }
            val count = entities.value!!.toInt()
            if (count == 0) {
                doStartSync()
            } else {
                mainDialog.postValue(MainDialog.SyncStartWarning)
            }
        }
    }

    /**
     * Starts the service with startService and also asks the bound instance to sync; loading stays
     * on until syncFinished or a new service connection clears it.
     */
    internal fun doStartSync() {
        mainDialog.postValue(null)
        setLoading(true)
        val intent = Intent(app, SyncServiceImpl::class.java)
        app.startService(intent)
        service?.startSync()
    }

    /**
     * Only closes the current dialog.
     */
    fun startUpload() {
        mainDialog.postValue(null)
    }

    fun showDownloadDetails() {
        // The false flag marks a summary opened from the dashboard, not one shown after a finished
        // sync.
        mainDialog.postValue(MainDialog.SyncSummary(repo.getLastSyncDetails(), false))
    }

    fun showUploadDetails() {
        mainDialog.postValue(null)
        command.postValue(ScreenCommand.StartActivity(EntitiesScreen::class.java, mapOf(
                "PARAM_TYPE" to "TYPE_PENDING_UPLOADS")))
    }

    fun showPendingDetails() {
        mainDialog.postValue(null)
        command.postValue(ScreenCommand.StartActivity(EntitiesScreen::class.java, mapOf(
                "PARAM_TYPE" to "TYPE_PENDING_JOBS")))
    }

    /**
     * Loading is switched on before the coroutine starts and cleared in its finally. With no
     * pending jobs nothing is shown; otherwise the ids are turned into Int, their status is
     * fetched and stored, and the dashboard is rebuilt.
     */
    fun checkPendingJobs() {
        setLoading(true)
        viewModelScope.launch {
            try {
                val remaining = repo.getPendingJobIds()
                        .getOrThrow(getString(R.string.error_retrieving_pending_jobs))
                if (remaining.isNotEmpty()) {
                    val jobIds = remaining.map { it.toInt() }
                    val results = repo.retrieveAndUpdateJobStatus(jobIds)
                            .getOrThrow(getString(R.string.error_retrieving_pending_jobs))
                    // results maps each job to a success flag, so two true values out of three
                    // give "2 of 3 pending jobs are successfully saved on the server".
                    val done = results.values.count { it }
                    val doneLabel = "$done of ${results.size} pending jobs are successfully saved on the server"
                    showMessage(doneLabel)
                    updateSyncDashboardDialog()
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    fun downloadImages() {
        mainDialog.postValue(MainDialog.ImageDownload(getString(R.string.start_download), 0))
        val tasks = arrayListOf<Pair<String, String>>()
        tasks.add(Pair("itemsimages", "images"))
        tasks.add(Pair("itemcategoryimages", "images"))
        // Integer division: two tasks give 50 each, while three would give 33 and leave 1 of the
        // 100 unused.
        val percentEach = 100 / tasks.size
        val errors = arrayListOf<Int>()
        // The download work runs in the closure on the io dispatcher, receiving this object, the
        // tasks, the share per task and the shared errors list.
        viewModelScope.launch(dispatchers.io,
                block = MainViewModelDownloadImagesClosure(this, tasks, percentEach, errors))
    }

    /**
     * Runs on Dispatchers.IO directly rather than the injected dispatchers. The sales widget comes
     * first when enabled, then every command widget whose id is active, in the command's order.
     */
    private fun loadSideWidgets() {
        widgetLoadJob?.cancel()
        widgetLoadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Definitions and layouts of the widgets already shown are reused, so a reload
                // keeps each widget's chosen layout and avoids parsing its file again.
                val activeWidgets = activeWidgetsLive.value
                        ?.filterIsInstance<SideWidget.Widget>()
                        ?: listOf()
                val widgetList = arrayListOf<SideWidget>()
                if (repo.getShowSales()) {
                    widgetList.add(buildSalesWidget())
                }
                val ids = repo.getActiveWidgets()
                val widgets = mainCommand?.widgets ?: listOf()
                val mainWidgets = widgets.filter { ids.contains(it.id) }
                mainWidgets.forEach { widget ->
                    val current = activeWidgets.firstOrNull { it.info.id == widget.id }
                    val def = current?.definition
                    val view = current?.currentLayout
                    widgetList.add(buildWidget(widget, def, view))
                }
                // postValue is used because this runs off the main thread.
                activeWidgetsLive.postValue(widgetList)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    /**
     * The query text comes from the closure on Dispatchers.IO. A failed load shows the loading
     * error, an empty result the no-data message; otherwise each row with a month and a numeric
     * value becomes one bar.
     */
    internal suspend fun buildSalesWidget(): SideWidget.Sales {
        val query: String = withContext(Dispatchers.IO, MainViewModelBuildSalesWidgetQueryClosure())
        val results = repo.loadQuery(query, true).getOrNull()
        return when {
            results == null -> SideWidget.Sales(emptyList(), null, getString(R.string.error_loading_sales_data))
            results.isEmpty() -> SideWidget.Sales(emptyList(), null, getString(R.string.no_sales_data))
            else -> {
                val labels = arrayListOf<String>()
                val entries = arrayListOf<BarEntry>()
                results.forEachIndexed { i, result ->
                    val month = result["month"]
                    val value = result["value"]?.toFloatOrNull()
                    if (month != null && value != null) {
                        // Without a stored name the raw month is used, so month "3" becomes "3th
                        // month ".
                        val monthName = repo.getMonthName(month) ?: month + "th month "
                        labels.add(monthName)
                        // The bar's x position is the row index, and its label is added in the
                        // same step.
                        entries.add(BarEntry(i.toFloat(), value))
                    } else {
                        LogCat.log(MainViewModelBuildSalesWidgetClosure2x1(month, value))
                    }
                }
                val dataset = BarDataSet(entries, "")
                // resetColors clears the default colours; the loop then adds twelve, evaluated at
                // fractions 1/12 up to 12/12.
                dataset.resetColors()
                (1..12).forEach { i ->
                    (ArgbEvaluator().evaluate((i.toDouble() / 12).toFloat(),
                            AppTheme.Colors.HighlightLight,
                            AppTheme.Colors.HighlightLight) as? Int)?.let { color ->
                        dataset.addColor(color)
                    }
                }
                dataset.setValueTextColors(listOf(AppTheme.Colors.Foreground))
                SideWidget.Sales(labels, BarData(dataset), null)
            }
        }
    }

    /**
     * The widget file is parsed only when no definition is passed in, and the layout falls back to
     * the definition's first layout.
     */
    internal suspend fun buildWidget(widget: WidgetInfo,
                                     currentDef: CustomDashboardViewDefinition? = null,
                                     currentView: CustomViewLayout? = null): SideWidget.Widget {
        val definition = currentDef ?: CustomDashboardViewDefinition().also { def ->
            withContext(Dispatchers.IO) {
                def.parse(app, widget.file, arrayListOf())
            }
        }
        val layout = currentView ?: definition.firstLayout
        // Data comes from the layout's entity, or the definition's default when the layout has no
        // entity id; any failure here is logged and yields an empty CursorRow, so the widget is
        // still built.
        val data = try {
            val defaultLayoutID = layout?.entityID
            val entity = definition.getEntityFromIdOrDefault(defaultLayoutID)
            withContext(Dispatchers.IO, MainViewModelBuildWidgetDataClosure(this, entity))
        } catch (e: Throwable) {
            repo.logError(e)
            CursorRow()
        }
        return SideWidget.Widget(widget, definition, data, layout)
    }

    /**
     * Does nothing when no day is set. Runs on the injected ui dispatcher.
     */
    internal fun loadPlanForDay() {
        val time = constantPlanDay.value?.time ?: return
        viewModelScope.launch(dispatchers.ui) {
            val result = repo.loadConstantPlansFor(time)
            if (result.hasError) {
                // An error text containing "no such table" is shown as an empty plan list, not
                // reported as an error.
                if (result.errorMessage?.contains("no such table") == true) {
                    constantPlans.postValue(listOf())
                } else {
                    reportError(result.error!!)
                }
            } else {
                constantPlans.postValue(result.value)
            }
        }
    }

    /**
     * Only a widget found by id that has more than one layout switches; it is rebuilt with the
     * next layout and the same definition, so only its data is loaded again.
     */
    override fun switchWidget(id: String) {
        switchJob?.cancel()
        switchJob = viewModelScope.launch {
            // Copied into a mutable list so one entry can be replaced before the whole list is
            // posted again.
            val widgets = activeWidgetsLive.value?.toMutableList() ?: return@launch
            val index = widgets.indexOfFirst { it is SideWidget.Widget && it.info.id == id }
            if (index == -1)
                return@launch
            val widget = widgets[index] as? SideWidget.Widget ?: return@launch
            val definition = widget.definition
            val currentLayout = widget.currentLayout
            if (definition.layoutsCount <= 1)
                return@launch
            val nextLayout = definition.getNextLayout(currentLayout)
            widgets[index] = buildWidget(widget.info, widget.definition, nextLayout)
            activeWidgetsLive.postValue(widgets)
        }
    }

    override fun clickWidget(widget: SideWidget.Widget) {
        val definition = widget.definition
        val currentLayout = widget.currentLayout
        // A click command on the current layout overrides every handler and runs its action once.
        if (!currentLayout.onClickCommand.isNullOrBlank()) {
            // When the named action is missing, nothing is posted and the handlers are still
            // skipped.
            definition.actions.firstOrNull { it.actionName == currentLayout.onClickCommand }
                ?.let { command.postValue(ScreenCommand.ExecuteAction(it, widget.data)) }
            return
        }
        // Every event handler is checked, whatever its event name, and the action of each is
        // posted in order with the widget's data.
        for (h in definition.eventHandlers) {
            val name = h.eventName
            val actionCommand = when {
                // An onClick handler whose command has the "action:" prefix has those 7 characters
                // removed, so "action:open" looks up the action "open".
                h.command != null && name.equals("onClick", true) && h.command.startsWith("action:") ->
                    h.command.substring(7)
                else -> h.command
            }
            // A handler whose command matches no action ends the loop, so later handlers are not
            // run.
            val action = definition.actions.firstOrNull { it.actionName == actionCommand } ?: return
            command.postValue(ScreenCommand.ExecuteAction(action, widget.data))
        }
    }

    override fun nextDay() {
        moveConstantPlanDay(1)
    }

    override fun previousDay() {
        moveConstantPlanDay(-1)
    }

    /**
     * Adds the given number of days to the stored Calendar, which rolls over months, so the last
     * day of a month plus one gives the first of the next; then the plan for the new day loads.
     */
    internal fun moveConstantPlanDay(change: Int) {
        val calendarValue = constantPlanDay.value
        if (calendarValue != null) {
            calendarValue.add(Calendar.DAY_OF_MONTH, change)
            constantPlanDay.postValue(calendarValue)
            loadPlanForDay()
        }
    }

    /**
     * Calendar.MONTH is zero-based and is passed as is; planDaySelected writes it back unchanged,
     * so both ends use the same range.
     */
    override fun selectConstantPlanDay() {
        val calendarValue = constantPlanDay.value
        if (calendarValue != null) {
            mainDialog.postValue(MainDialog.PlanDaySelection(
                    calendarValue.get(Calendar.YEAR),
                    calendarValue.get(Calendar.MONTH),
                    calendarValue.get(Calendar.DAY_OF_MONTH)))
        }
    }

    /**
     * Any null part means the picker was dismissed: the dialog closes and the day stays.
     */
    fun planDaySelected(year: Int?, month: Int?, day: Int?) {
        mainDialog.postValue(null)
        if (year == null || month == null || day == null) {
            return
        }
        // A fresh Calendar keeps the current time of day; only year, month and day are replaced.
        val calendarValue = Calendar.getInstance()
        calendarValue.set(Calendar.YEAR, year)
        calendarValue.set(Calendar.MONTH, month)
        calendarValue.set(Calendar.DAY_OF_MONTH, day)
        // Assigned with value instead of postValue, so this must run on the main thread.
        constantPlanDay.value = calendarValue
        loadPlanForDay()
    }

    /**
     * The plan is loaded on the ui dispatcher; a failure reports its message and opens nothing.
     */
    override fun itemSelected(plan: ConstantPlan) {
        viewModelScope.launch(dispatchers.ui) {
            val companyId = repo.getCompanyId()?.toString()
            val result = repo.loadConstantPlan(plan.assignmentId)
            val params = arrayListOf<PassedParamForCommand>()
            if (result.hasError) {
                reportError(app.getString(R.string.error_loading_plan, result.errorMessage))
                return@launch
            } else {
                // The plan's contact id is passed both as ContactId and as CustomerId.
                params.add(PassedParamForCommand("ContactId", result.value!!.contactId.toString()))
                params.add(PassedParamForCommand("CustomerId", result.value!!.contactId.toString()))
                params.add(PassedParamForCommand("ContactAddressId", result.value!!.contactAddressId.toString()))
                params.add(PassedParamForCommand("ConstPlanId", result.value!!.constantId.toString()))
                params.add(PassedParamForCommand("CompanyId", companyId))
                params.add(PassedParamForCommand("isNew", "true"))
            }
            command.postValue(ScreenCommand.StartCommand("anew/contact_addresses/contact_addresses_details.vwd", params))
        }
    }

    /**
     * Maps each draft document's EntryKind to category 1, 2 or 3 and sorts ascending, so the first
     * row holds the lowest category present: drafts of kinds 2 and 6 give categories 2 and 3, and
     * the orders message is shown.
     */
    internal suspend fun checkForDrafts() {
        val res = repo.loadQuery("SELECT CASE               WHEN EntryKind IN (3,4,5,20,21,25) THEN 1\n" +
                    "              WHEN EntryKind IN (1,2,26) THEN 2\n" +
                    "              WHEN EntryKind IN (6,7,12,22,23,24) THEN 3\n" +
                    "END EntryKindCategory\n" +
                    "FROM Documents as doc, DocTypes as dt\n" +
                    "WHERE doc.DocumentTypeId = dt.DocTypeId\n" +
                    "AND doc.IsDraft = 1\n" +
                    "ORDER BY CASE               WHEN EntryKind IN (3,4,5,20,21,25) THEN 1\n" +
                    "              WHEN EntryKind IN (1,2,26) THEN 2\n" +
                    "              WHEN EntryKind IN (6,7,12,22,23,24) THEN 3\n" +
                    "END ASC")
        if (res.hasError) {
            // A failed query is only logged, and hasDraft keeps its previous value.
            LogCat.log(MainViewModelCheckForDraftsClosure2(res))
        } else {
            if (!res.value!!.isEmpty()) {
                val entryKindCategory = res.value!![0]["EntryKindCategory"].toString()
                var msg = ""
                // Any other category text, including a missing value, leaves the message empty.
                when (entryKindCategory) {
                    "1" -> msg = getString(R.string.draftMessageInvoices)
                    "2" -> msg = getString(R.string.draftMessageOrders)
                    "3" -> msg = getString(R.string.draftMessageReturns)
                }
                hasDraft.postValue(msg)
            } else {
                hasDraft.postValue("")
            }
        }
    }

    /**
     * Takes the first draft by the same category order and opens the document list filtered to
     * that category's entry kinds.
     */
    override fun showDrafts() {
        viewModelScope.launch {
            val res = repo.loadQuery("SELECT EntryKind FROM Documents as doc, DocTypes as dt\n" +
                    "WHERE doc.DocumentTypeId = dt.DocTypeId\n" +
                    "AND doc.IsDraft = 1\n" +
                    "ORDER BY CASE               WHEN EntryKind IN (3,4,5,20,21,25) THEN 1\n" +
                    "              WHEN EntryKind IN (1,2,26) THEN 2\n" +
                    "              WHEN EntryKind IN (6,7,12,22,23,24) THEN 3\n" +
                    "END ASC")
            if (res.hasError) {
                LogCat.log(MainViewModelShowDraftsClosure1x1(res))
            } else {
                if (!res.value!!.isEmpty()) {
                    val entryKind = res.value!![0]["EntryKind"]!!.toInt()
                    var listTitle = ""
                    var printLayout = ""
                    var title = ""
                    var entryKindID = ""
                    var historyTitle = ""
                    // A kind outside all three lists leaves every string empty and still opens the
                    // list.
                    when (entryKind) {
                        3,4,5, 20,21,25 -> {
                            listTitle = "Τιμολόγια"
                            printLayout = "invoice"
                            title = "Τιμολόγιο"
                            entryKindID = "3,4,5,20,21,25"
                            historyTitle = "Ιστορικό παραγγελιών"
                        }
                        1,2, 26 -> {
                            listTitle = "Παραγγελίες"
                            printLayout = "order"
                            title = "Παραγγελία"
                            entryKindID = "1,2,26"
                            historyTitle = "Ιστορικό Παραγγελιών"
                        }
                        6,7, 12, 22, 23, 24 -> {
                            listTitle = "Επιστροφές"
                            printLayout = "returns"
                            title = "Επιστροφή"
                            entryKindID = "6,7,12,22,23,24"
                            historyTitle = "Ιστορικό τιμολογίων"
                        }
                    }
                    val params = arrayListOf<PassedParamForCommand>()
                    params.add(PassedParamForCommand("entryKind", entryKindID))
                    params.add(PassedParamForCommand("showPrint", "true"))
                    params.add(PassedParamForCommand("printLayout", printLayout))
                    params.add(PassedParamForCommand("listTitle", listTitle))
                    params.add(PassedParamForCommand("title", title))
                    params.add(PassedParamForCommand("searchEntryKind", entryKindID))
                    // CompanyId is passed as the literal text "@CompanyId", not as an id value.
                    params.add(PassedParamForCommand("CompanyId", "@CompanyId"))
                    params.add(PassedParamForCommand("historyTitle", historyTitle))
                    // Only the invoice category asks the list to check the remaining balance.
                    if (printLayout.equals("invoice",true)) {
                        params.add(PassedParamForCommand("checkRemainingBalance", "true"))
                    }
                    command.postValue(ScreenCommand.StartCommand("anew/orders/list.vwd", params))
                }
            }
        }
    }

    /**
     * Loading is cleared after the try on both success and failure.
     */
    override fun moveAppointment(itemID: String, newDate: Calendar) {
        setLoading(true)
        viewModelScope.launch {
            try {
                // Only the hour and minute of newDate are passed to the repository.
                repo.changeAppointmentDate(itemID, newDate.get(Calendar.HOUR_OF_DAY), newDate.get(Calendar.MINUTE))
                // Posting a copy of the current calendar day gives calendarDay a new value, which
                // feeds calendarData again.
                val oldDate = calendarDay.value?.clone() as? Calendar
                oldDate?.let {
                    calendarDay.postValue(oldDate)
                }
            } catch (e: Throwable) {
                // a failed date change is ignored
            }
            setLoading(false)
        }
    }

    override fun showAppointment(itemData: CursorRow) {
        val commandName: String
        // Activity type code "007" opens complaint details; any other code, or none, opens
        // appointment details.
        if (itemData["ActivityTypeCode"]?.toString() == "007") {
            commandName = "anew/complaints/details.vwd"
        } else {
            commandName = "anew/appoints/details.vwd"
        }
        val activityId = itemData.getString("ActivityId")
        val customerId = itemData.getString("ContactId")
        // The company comes from the row, or the selected company when the row has none.
        val companyId = itemData.getString("CompanyId") ?: repo.getCompanyId()?.toString()
        val params = listOf(
                PassedParamForCommand("ActivityId", activityId),
                PassedParamForCommand("CustomerId", customerId),
                PassedParamForCommand("CompanyId", companyId))
        command.postValue(ScreenCommand.StartCommand(commandName, params))
    }

    /**
     * A missing company throws and is reported, so no command starts.
     */
    override fun newAppointment(date: Calendar, hour: Int) {
        try {
            val cId = repo.getCompanyId()?.toString()
                    ?: throw Throwable(getString(R.string.error_no_company_selected))

            // Cloned so the caller's Calendar is not changed; minutes are zeroed, seconds and
            // milliseconds are kept from date.
            val start = date.clone() as Calendar
            start.set(Calendar.HOUR_OF_DAY, hour)
            start.set(Calendar.MINUTE, 0)
            val startTime = start.time
            // Date.time gives milliseconds since the epoch, passed as text.
            val time = startTime.time.toString()
            val title = getString(R.string.new_appointment)
            val params = listOf(
                    PassedParamForCommand("startTime", time),
                    PassedParamForCommand("title", title),
                    PassedParamForCommand("type", "3"),//Appointment
                    PassedParamForCommand("CompanyId", cId))
            command.postValue(ScreenCommand.StartCommand("anew/appoints/createnew.vwd", params))
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    override fun calendarDayChanged(newDate: Calendar) {
        calendarDay.postValue(newDate)
    }

    fun retrySync(id: UUID) {
        // Hands the retry to the bound service; with no binding nothing happens.
        service?.retrySync(id)
    }

    fun cancelSync() {
        // Only asks for confirmation; the sync is cancelled from mainDialogFinished on Yes.
        mainDialog.postValue(MainDialog.SyncCancelWarning)
    }

    /**
     * The binder must be a SyncServiceBinder, or the cast throws. The lock pairs with
     * unbindService so assignment and clearing do not interleave.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        synchronized(this) {
            this.service = (service as SyncServiceImpl.SyncServiceBinder).service
            this.service?.register(this)
            // Clears loading that doStartSync may have set before the binding arrived.
            setLoading(false)
        }
    }

    /**
     * Clears the client registration and drops the binding.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        unbindService()
    }

    private fun unbindService() {
        synchronized(this) {
            // Unregisters the client first, then clears the reference and unbinds; runs from
            // onCleared even when no service ever connected.
            service?.unregister()
            service = null
            app.unbindService(this)
        }
    }

    override fun showError(error: String) {
        // Errors from the sync service are reported like any other error.
        reportError(error)
    }

    override fun updateProgress(progress: List<SyncProgress>) {
        // Updates are dropped while the cancel warning is open. Uses value, so calls must arrive
        // on the main thread.
        if (mainDialog.value != MainDialog.SyncCancelWarning) {
            if (progress.isEmpty())
                syncProgressData.value = null
            else
                syncProgressData.value = progress
        }
    }

    /**
     * Clears progress, renews push topics and refreshes the screen as on resume; a successful sync
     * then shows a summary built with true. Loading is cleared in finally even if a step throws.
     */
    override fun syncFinished(successful: Boolean) {
        try {
            syncProgressData.postValue(null)
            setTopicsToSubscribe()
            activityResume()
            if (successful) {
                mainDialog.postValue(MainDialog.SyncSummary(repo.getLastSyncDetails(), true))
            }
        } finally {
            setLoading(false)
        }
    }

    /**
     * Unsubscribes every stored topic, then subscribes one topic per company TIN with the prefix
     * "tin", so TIN 123 gives "tin123", and stores the new set of TINs.
     */
    private fun setTopicsToSubscribe() {
        val firebaseTopics = SFAApplication.settings.firebaseTopics.toMutableSet()
        firebaseTopics.forEach {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("tin" + it)
            LogCat.log(MainViewModelSetTopicsToSubscribeClosure(it))
        }
        firebaseTopics.clear()
        val topics = findTopicsFromCompanies()
        topics.forEach {
            FirebaseMessaging.getInstance().subscribeToTopic("tin" + it)
            // Being a set, the stored topics hold each TIN once, even when several companies share
            // it.
            firebaseTopics.add(it)
            LogCat.log(MainViewModelSetTopicsToSubscribeClosure2(it))
        }
        SFAApplication.settings.firebaseTopics = firebaseTopics
    }

    private fun findTopicsFromCompanies(): ArrayList<String> {
        var items = ArrayList<String>()
        try {
            // Reads through a new MainDBHelper; use closes the helper, the database and the cursor
            // on every path.
            MainDBHelper(app).use { dbHelper ->
                dbHelper.readableDatabase.use { db ->
                    db.rawQuery("select cmp.TIN  from Companies cmp",
                            null).use { tins ->
                        while (tins.moveToNext()) {
                            // Rows with a NULL TIN are skipped.
                            if (tins.getString(0) != null) items.add(tins.getString(0))
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // On failure the error is reported and the TINs read so far are still returned.
            reportError(e)
        }
        return items;
    }

    fun dashboardClosed() {
        // Closes whatever dialog is open.
        mainDialog.postValue(null)
    }

    fun companyDataSelected(companyId: UUID?, siteId: UUID?, warehouseId: UUID?) {
        // Called on each change in the dialog, so choosing a company alone loads its defaults and
        // the matching site and warehouse lists.
        doShowCompanyDialog(companyId, siteId, warehouseId)
    }

    /**
     * Builds the dialog data with loading shown, and reports any loading failure instead of
     * opening the dialog.
     */
    private fun doShowCompanyDialog(companyId: UUID?, siteId: UUID?, warehouseId: UUID?) {
        viewModelScope.launch {
            try {
                setLoading(true)
                val data = buildCompanyChooseData(companyId, siteId, warehouseId)
                mainDialog.postValue(MainDialog.CompanyChoose(data))
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The first missing level among company, site and warehouse decides the error, which is both
     * shown in the rebuilt dialog and reported. Only with all three set are they saved and the
     * dialog closed.
     */
    fun saveCompanySelections(companyId: UUID?, siteId: UUID?, warehouseId: UUID?) {
        viewModelScope.launch {
            try {
                setLoading(true)
                when {
                    companyId == null -> {
                        val baseData = buildCompanyChooseData(companyId, siteId, warehouseId)
                        val newData = baseData.copy(
                                error = getString(R.string.error_no_company_selected))
                        mainDialog.postValue(MainDialog.CompanyChoose(newData))
                        reportError(getString(R.string.error_no_company_selected))
                    }
                    siteId == null -> {
                        val baseData = buildCompanyChooseData(companyId, siteId, warehouseId)
                        val newData = baseData.copy(
                                error = getString(R.string.error_no_site_selected))
                        mainDialog.postValue(MainDialog.CompanyChoose(newData))
                        reportError(getString(R.string.error_no_site_selected))
                    }
                    warehouseId == null -> {
                        val baseData = buildCompanyChooseData(companyId, siteId, warehouseId)
                        val newData = baseData.copy(
                                error = getString(R.string.error_no_warehouse_selected))
                        mainDialog.postValue(MainDialog.CompanyChoose(newData))
                        reportError(getString(R.string.error_no_warehouse_selected))
                    }
                    else -> {
                        // A failed save throws with the saving error message, which the catch
                        // reports while the dialog stays open.
                        repo.saveCompanySelections(companyId, siteId, warehouseId)
                                .getOrThrow(getString(R.string.error_saving_company_selections))
                        mainDialog.postValue(null)
                    }
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    internal suspend fun buildCompanyChooseData(companyId: UUID?, siteId: UUID?, warehouseId: UUID?): CompanyChooseData {
        // Defaults are loaded only when a company is given alone; they then replace all three
        // values, and if loading them fails the given values are kept.
        val defaults = when {
            companyId != null && siteId == null && warehouseId == null ->
                repo.loadCompanyDefaults(companyId).getOrNull()
            else -> null
        }
        // With defaults for company A, the dialog opens with A's default site and warehouse
        // already chosen.
        val (sCmpId, sSiteId, sWhId) = defaults ?: Triple(companyId, siteId, warehouseId)
        val companies = repo.getAllCompanies()
                .getOrThrow(getString(R.string.error_loading_data))
                .map { SpinnerItem(it.key, it.value) }
        // Sites load only when a company is set, and warehouses only when company and site are
        // both set; any failing list throws with the loading error.
        val sites: List<SpinnerItem> = if (sCmpId == null) listOf() else
            repo.getCompanySites(sCmpId)
                    .getOrThrow(getString(R.string.error_loading_data))
                    .map { SpinnerItem(it.key, it.value) }
        val warehouses: List<SpinnerItem> = if (sCmpId == null || sSiteId == null) listOf() else
            repo.getSiteWarehouses(sCmpId, sSiteId)
                    .getOrThrow(getString(R.string.error_loading_data))
                    .map { SpinnerItem(it.key, it.value) }
        return CompanyChooseData(sCmpId, companies, sSiteId, sites, sWhId, warehouses, null)
    }

    fun discardCompanySelections() {
        // Closes the dialog without saving; stored selections stay unchanged.
        mainDialog.postValue(null)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels a running widget load, then drops the service binding so the service no longer
        // calls this object.
        widgetLoadJob?.cancel()
        unbindService()
    }
}
