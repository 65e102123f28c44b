/*
 * ViewModel behind a calendar screen with agenda, month, week and day tabs, all fed from one
 * appointments list loaded through CalendarRepository. The list sits in one LiveData. The agenda
 * is mapped from it, while the week and day states are built by Mediator from that list plus the
 * selected week start or day. User actions post new dates or screen commands. Creating, opening or
 * moving an appointment launches a coroutine that wraps its work in setLoading calls. It then
 * either posts a ScreenCommand.StartCommand or reloads the list. Scroll flags make sure each view
 * gets an initial scroll target only until it reports it has scrolled.
 */
package gr.dorbeno.sfa.activities.calendar.viewmodels

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.calendar.commands.CalendarScreenCommand
import gr.dorbeno.sfa.activities.calendar.models.CalendarAgendaDateItems
import gr.dorbeno.sfa.activities.calendar.models.CalendarAgendaItem
import gr.dorbeno.sfa.activities.calendar.models.CalendarAgendaState
import gr.dorbeno.sfa.activities.calendar.models.CalendarAppointment
import gr.dorbeno.sfa.activities.calendar.models.CalendarDayEvent
import gr.dorbeno.sfa.activities.calendar.models.CalendarDayState
import gr.dorbeno.sfa.activities.calendar.models.CalendarWeekDayData
import gr.dorbeno.sfa.activities.calendar.models.CalendarWeekDayEvent
import gr.dorbeno.sfa.activities.calendar.models.CalendarWeekState
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.data.repos.CalendarRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.Mediator
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import gr.dorbeno.sfa.utils.date.findDay
import gr.dorbeno.sfa.utils.date.get
import gr.dorbeno.sfa.utils.date.toEndOfWeek
import gr.dorbeno.sfa.utils.date.toStartOfDay
import gr.dorbeno.sfa.utils.date.toStartOfWeek
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

/**
 * With runInit false, the intent is not read, no dates or commands are posted and nothing is
 * loaded, but agenda, appointments, week and day are still wired to their sources.
 */
class CalendarViewModel(application: Application, repo: CalendarRepository, intent: Intent?, runInit: Boolean = true) :
    CoreViewModel<CalendarRepository>(application, repo, runInit) {

    /**
     * Starts as an empty list, so the agenda can be built before the first load finishes; for an
     * empty list it yields a single empty entry for today.
     */
    private val _appointments = MutableLiveData<List<CalendarAppointment>>(listOf())
    val agenda: LiveData<CalendarAgendaState>
    val appointments: LiveData<List<CalendarAppointment>>
    val week: LiveData<CalendarWeekState>
    val day: LiveData<CalendarDayState>

    /**
     * Kept at midnight, because buildDayState matches appointments to it by exact Date equality.
     */
    private val _day = MutableLiveData<Date>()
    /**
     * Midnight of the first day of the shown week; buildWeekState walks day by day from it and
     * compares start-of-day values against the cursor.
     */
    private val _weekStart = MutableLiveData<Date>()
    /**
     * Lets the first resumed() call skip a reload, since init has already started one.
     */
    private var initialized = false
    /**
     * Set after the first agenda build; weekScrolled and dayScrolled are set only by the views'
     * scroll-finished callbacks.
     */
    private var agendaScrolled = false
    private var weekScrolled = false
    private var dayScrolled = false

    init {
        if (runInit) {
            // Falls back to now only when there is no intent or no extras.
            val startDate = intent?.extras?.getLong("CalendarActivity_start_date") ?: Date().time
            val newActivities = intent?.extras?.getInt("CalendarActivity_new_activities") ?: 0
            _day.postValue(Date(startDate).toStartOfDay())
            _weekStart.postValue(Date(startDate).toStartOfWeek().toStartOfDay())
            // Week is the initial tab.
            command.postValue(CalendarScreenCommand.ShowWeek)
            loadData()
            // One created activity gets the singular message, more than one the plural, and zero
            // or a negative count shows nothing.
            if (newActivities == 1) {
                showWarning("$newActivities ${getString("δραστηριότητα δημιουργήθηκε")}", false)
            } else if (newActivities > 1) {
                showWarning("$newActivities ${getString("δραστηριότητες δημιουργήθηκαν")}", false)
            }
        }
        // Rebuilt from each appointments list through buildAgenda.
        agenda = Transformations.map(_appointments, CalendarViewModelSamAndroidxArchCoreUtilFunctionClosure0(this::buildAgenda))
        appointments = _appointments
        // The builders take nullable arguments because either source may not have a value yet.
        week = Mediator(_appointments, _weekStart, this::buildWeekState)
        day = Mediator(_appointments, _day, this::buildDayState)
    }

    /**
     * Reloads appointments on every resume except the first one after construction.
     */
    fun resumed() {
        if (initialized) {
            loadData()
        } else {
            initialized = true
        }
    }

    /**
     * Maps repository records to CalendarAppointment and posts the list. If getOrThrow throws, the
     * error is reported and the previous list stays. Loading is cleared in finally on both paths.
     */
    private fun loadData() {
        viewModelScope.launch {
            setLoading(true)
            try {
                val items = repo.loadAllAppointments().getOrThrow.map {
                    CalendarAppointment(
                        id = it.id,
                        title = it.title,
                        subtitle = it.subTitle,
                        shortTitle = it.shortTitle,
                        shortSubtitle = it.shortSubTitle,
                        date = it.day,
                        from = it.timeFrom,
                        to = it.timeTo,
                        cancelled = it.cancelled,
                        finished = it.finished,
                        priority = it.priority,
                        colorInt = it.color,
                        icon = it.icon
                    )
                }
                _appointments.postValue(items)
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Tab positions are 3 day, 2 week, 1 month, and 0 or any other value agenda.
     */
    fun tabSelected(position: Int) {
        val screenCommand = when (position) {
            3 -> CalendarScreenCommand.ShowDay
            2 -> CalendarScreenCommand.ShowWeek
            1 -> CalendarScreenCommand.ShowMonth
            else -> CalendarScreenCommand.ShowAgenda
        }
        command.postValue(screenCommand)
    }

    //region Agenda
    private fun buildAgenda(appointments: List<CalendarAppointment>): CalendarAgendaState {
        val startOfToday = Date().toStartOfDay()
        // For an empty list, both ends of the range are today, so the loop below runs once.
        val minDate = appointments.minByOrNull { it.date.time }?.date?.time ?: startOfToday.time
        val maxDate = appointments.maxByOrNull { it.date.time }?.date?.time ?: startOfToday.time
        // Days are compared as yyyy-MM-dd strings; with four-digit years, string order matches
        // date order, which the loop's end test relies on.
        val format = DateFormatCacher.getFastDateFormat("yyyy-MM-dd")
        val sMinDate = format.format(Date(minDate))
        val sMaxDate = format.format(Date(maxDate))
        var sDate = sMinDate
        val items = ArrayList<CalendarAgendaDateItems>()
        // one entry per calendar day, from the earliest to the latest appointment
        do {
            // Each day collects the appointments whose formatted date equals sDate, so
            // appointments two days apart give three entries with an empty one in the middle.
            items.add(
                CalendarAgendaDateItems(
                    date = format.parse(sDate),
                    items = appointments
                        .filter { format.format(it.date) == sDate }
                        .map {
                            CalendarAgendaItem(
                                id = it.id,
                                title = it.shortTitle,
                                subtitle = it.shortSubtitle,
                                date = it.date,
                                from = it.from,
                                to = it.to,
                                colorInt = it.colorInt,
                                cancelled = it.cancelled,
                                priority = it.priority
                            )
                        }
                        .sortedWith(CalendarViewModelBuildAgendaInlinedSortedByClosure<CalendarAgendaItem>())
                )
            )
            // Advances by one calendar day rather than a fixed number of milliseconds, so days
            // with a daylight-saving shift are neither skipped nor repeated.
            val c = Calendar.getInstance()
            c.time = format.parse(sDate)
            c.add(Calendar.DAY_OF_MONTH, 1)
            sDate = format.format(c.time)
        } while (sDate <= sMaxDate)

        // Only the first build asks the view to scroll to today; later rebuilds after reloads
        // return null.
        val scrollTo = if (agendaScrolled) {
            null
        } else {
            startOfToday
        }
        agendaScrolled = true
        return CalendarAgendaState(scrollTo = scrollTo, items = items)
    }

    fun agendaAppointmentClicked(id: String) {
        showAppointment(id)
    }

    /**
     * Normalised to midnight so the day view's exact-date filter can match, then the day tab is
     * shown.
     */
    fun agendaDayClicked(day: Date) {
        _day.postValue(day.toStartOfDay())
        command.postValue(CalendarScreenCommand.ShowDay)
    }
    //endregion

    //region Month
    fun monthDayClicked(date: Date) {
        _day.postValue(date.toStartOfDay())
        command.postValue(CalendarScreenCommand.ShowDay)
    }
    //endregion

    //region Week
    private fun buildWeekState(appointments: List<CalendarAppointment>?, weekStart: Date?): CalendarWeekState {
        // Placeholder state until a week start has been posted.
        if (weekStart == null) {
            return CalendarWeekState(
                title = "-",
                days = listOf(),
                scrollToHour = null
            )
        }
        val end = weekStart.toEndOfWeek()
        val title = "${weekStart.toString("MMM d, yyyy")} - ${end.toString("MMM d, yyyy")}"
        val c = Calendar.getInstance()
        c.time = weekStart
        val data = ArrayList<CalendarWeekDayData>()
        // Walks from weekStart to toEndOfWeek one day at a time. Adding DAY_OF_MONTH keeps the
        // time of day, so the cursor stays at midnight and matches each appointment's start of
        // day.
        do {
            // This Calendar.DAY_OF_WEEK value is what the view later passes back as the day or
            // weekDay to newAppointment and moveWeekAppointment.
            val day = c.get(Calendar.DAY_OF_WEEK)
            val subtitle = c.time.toString("EEE-dd")
            data.add(
                CalendarWeekDayData(
                    day = day,
                    title = subtitle,
                    events = appointments?.filter { it.date.toStartOfDay() == c.time }
                        ?.map {
                            CalendarWeekDayEvent(
                                id = it.id,
                                title = it.title,
                                subtitle = it.subtitle,
                                from = it.from,
                                to = it.to,
                                color = it.colorInt,
                                cancelled = it.cancelled,
                                priority = it.priority,
                                finished = it.finished,
                                icon = null
                            )
                        } ?: listOf()
                )
            )
            c.add(Calendar.DAY_OF_MONTH, 1)
        } while (c.timeInMillis <= end.time)
        // Picks the event with the lowest start hour across the whole week. Scrolling starts one
        // hour earlier, clamped at zero: a first event at 08:30 gives 07:30, and 00:15 stays
        // 00:15.
        val firstEventHour = data.flatMap { it.events }.minByOrNull { it.from.hour }?.from
        return CalendarWeekState(
            title = title,
            days = data,
            scrollToHour = if (weekScrolled || firstEventHour == null) {
                null
            } else {
                firstEventHour.copy(hour = (firstEventHour.hour - 1).coerceAtLeast(0))
            }
        )
    }

    private fun moveWeek(diff: Int) {
        // Without a posted value, the move starts from the current week.
        val curValue = _weekStart.value ?: Date().toStartOfWeek().toStartOfDay()
        // This shifts by calendar weeks, so the week start stays at midnight.
        val c = Calendar.getInstance()
        c.time = curValue
        // diff counts weeks, so ±1 moves seven calendar days.
        c.add(Calendar.DAY_OF_MONTH, diff * 7)
        _weekStart.postValue(c.time)
    }

    /**
     * After this, later week states carry no scroll target, so reloads do not jump the view.
     */
    fun weekScrollFinished() {
        weekScrolled = true
    }

    @Suppress("unused")
    fun showNextWeek() {
        moveWeek(1)
    }

    @Suppress("unused")
    fun showPreviousWeek() {
        moveWeek(-1)
    }

    fun newAppointment(day: Int, dayMinute: Int) {
        // Resolves the tapped weekday to a date inside the shown week through findDay; a null
        // result is reported as an error.
        val dayDate = _weekStart.value?.findDay(Calendar.DAY_OF_WEEK, day, 1)
        if (dayDate == null) {
            reportError("Υπήρξε πρόβλημα κατά την εύρεση της τρέχουσας εβδομάδας")
        } else {
            newAppointment(dayDate, dayMinute)
        }
    }

    fun weekEventSelected(id: String) {
        showAppointment(id)
    }

    fun moveWeekAppointment(id: String, weekDay: Int, dayMinute: Int) {
        val dayDate = _weekStart.value?.findDay(Calendar.DAY_OF_WEEK, weekDay, 1)
        if (dayDate == null) {
            reportError("Υπήρξε πρόβλημα κατά την εύρεση της τρέχουσας εβδομάδας")
        } else {
            // Calendar.MONTH is zero-based and is passed to the repository as is.
            moveAppointment(id, dayDate.get(Calendar.YEAR), dayDate.get(Calendar.MONTH), dayDate.get(Calendar.DAY_OF_MONTH), dayMinute)
        }
    }
    //endregion

    //region Day
    private fun buildDayState(appointments: List<CalendarAppointment>?, date: Date?): CalendarDayState {
        // Filters by exact equality with the selected day, so only appointments whose date is
        // exactly that midnight appear here, unlike the week view, which normalises each date.
        return if (appointments != null && date != null) {
            val items = appointments
                .filter { it.date == date }
                .map {
                    CalendarDayEvent(
                        id = it.id,
                        title = it.title,
                        subtitle = it.subtitle,
                        from = it.from,
                        to = it.to,
                        color = it.colorInt,
                        cancelled = it.cancelled,
                        priority = it.priority,
                        finished = it.finished,
                        icon = it.icon
                    )
                }
            // Same scroll rule as the week view: one hour before the earliest start, clamped at
            // zero, and only until dayScrolled is set.
            val firstEventHour = items.minByOrNull { it.from.hour }?.from
            CalendarDayState(
                day = date.toString("EEE dd MMM yyyy"),
                events = items,
                scrollToHour = if (dayScrolled || firstEventHour == null) {
                    null
                } else {
                    firstEventHour.copy(hour = (firstEventHour.hour - 1).coerceAtLeast(0))
                }
            )
        } else {
            // Placeholder state while either source has no value.
            CalendarDayState(
                day = "",
                events = listOf(),
                scrollToHour = null
            )
        }
    }

    private fun moveDay(diff: Int) {
        // Without a posted value, the move starts from today.
        val curValue = _day.value ?: Date().toStartOfDay()
        // This shifts by calendar days, so the day stays at midnight.
        val c = Calendar.getInstance()
        c.time = curValue
        c.add(Calendar.DAY_OF_MONTH, diff)
        _day.postValue(c.time)
    }

    fun dayScrollFinished() {
        dayScrolled = true
    }

    @Suppress("unused")
    fun showNextDay() {
        moveDay(1)
    }

    @Suppress("unused")
    fun showPreviousDay() {
        moveDay(-1)
    }

    fun dayEventSelected(eventId: String) {
        showAppointment(eventId)
    }

    /**
     * Day-view variant: the date comes from the selected day.
     */
    fun newAppointment(dayMinute: Int) {
        val day = _day.value
        if (day == null) {
            reportError("Πρόβλημα κατά την φόρτωση της ημερομηνίας")
        } else {
            newAppointment(day, dayMinute)
        }
    }

    /**
     * The new time on the selected day comes from dayMinute; the date parts are taken from the
     * selected day.
     */
    fun moveDayAppointment(id: String, dayMinute: Int) {
        val day = _day.value
        if (day == null) {
            reportError("Πρόβλημα κατά την φόρτωση της ημερομηνίας")
        } else {
            moveAppointment(id, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), dayMinute)
        }
    }
    //endregion

    private fun newAppointment(day: Date, dayMinute: Int) {
        // Loading is set before the coroutine starts. When work is not allowed, loading is cleared
        // in the else branch, because the finally block only covers the try path.
        setLoading(true, true)
        viewModelScope.launch {
            if (repo.checkAllowWork()) {
                try {
                    val compId = repo.companyId?.toString()
                    // Thrown inside the try, so a missing company reaches reportError and loading
                    // is cleared.
                    if (compId == null) {
                        throw MessageThrowable("Πρέπει να επιλέξετε μια εταιρεία")
                    } else {
                        val c = Calendar.getInstance()
                        c.time = day
                        // Minutes from midnight become hour and minute, for example 615 gives
                        // 10:15. Hours wrap with % 24 onto the same day, so 1500 gives 01:00.
                        c.set(Calendar.HOUR_OF_DAY, dayMinute / 60 % 24)
                        c.set(Calendar.MINUTE, dayMinute % 60)
                        c.set(Calendar.SECOND, 0)

                        // startTime is sent as epoch milliseconds in string form; the other values
                        // go to the command unchanged.
                        val params = listOf(
                            PassedParamForCommand("startTime", c.time.time.toString()),
                            PassedParamForCommand("title", getString("Νέα συνάντηση")),
                            PassedParamForCommand("type", "3"),
                            PassedParamForCommand("CompanyId", compId),
                            PassedParamForCommand("duration", "@getDuration|3")
                        )

                        command.postValue(
                            ScreenCommand.StartCommand("anew/appoints/createnew.vwd", params)
                        )
                    }
                } catch (e: Throwable) {
                    reportError(e)
                } finally {
                    setLoading(false)
                }
            } else {
                showWarning("Παρακαλώ ξεκινήστε την βάρδια σας πριν εκτελέσετε οποιαδήποτε ενέργεια")
                setLoading(false)
            }
        }
    }

    private fun showAppointment(id: String) {
        setLoading(true, true)
        viewModelScope.launch {
            try {
                // The repository result is a key/value map whose Command entry names what to
                // start; getOrThrow failures are reported.
                val params = repo.loadAppointmentInfo(id).getOrThrow
                val command = params.opt("Command") as String?
                    ?: throw Throwable(getString("Η παράμετρος εντολής δεν έχει οριστεί στις παραμέτρους του ερωτήματος"))
                // Every entry other than Command, matched without regard to case, is forwarded as
                // a parameter.
                val passedParams = params
                    .filter { !it.key.equals("Command", ignoreCase = true) }
                    .map { PassedParamForCommand(it.key, it.value) }

                // Qualified because the local val command shadows the inherited property.
                this@CalendarViewModel.command.postValue(
                    ScreenCommand.StartCommand(command, passedParams)
                )
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The work check here runs inside the try, so a failing check is reported like any other
     * error.
     */
    private fun moveAppointment(id: String, year: Int, month: Int, day: Int, minute: Int) {
        setLoading(true, true)
        viewModelScope.launch {
            try {
                if (repo.checkAllowWork()) {
                    // On success the list is reloaded through loadData, which launches its own
                    // coroutine with its own loading calls. The minute is split into hour and
                    // minute as in newAppointment.
                    repo.changeAppointmentDate(id, year, month, day, minute / 60 % 24, minute % 60).getOrThrow
                    loadData()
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
}
