/*
 * Runs a dialog for starting or ending a work shift. On creation it loads the transport means, the
 * device location and the current shift from the repository, and publishes one ShiftDialogState
 * through state. Each edit method reads the current state value, logs, and posts a copy with one
 * field changed, so it does nothing until a load has posted a state. save checks the state's
 * dates, mileages and transport, calls endShift or startShift depending on showEndGroup, and posts
 * a Dismiss command when the call succeeds. Validation problems thrown as MessageThrowable become
 * warnings, and any other failure goes to reportError.
 */
package gr.dorbeno.sfa.activities.shifts.viewmodels

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.shifts.commands.ShiftScreenCommand
import gr.dorbeno.sfa.activities.shifts.model.ShiftDialogState
import gr.dorbeno.sfa.activities.shifts.model.ShiftTransport
import gr.dorbeno.sfa.data.repos.ShiftRepository
import gr.dorbeno.sfa.utils.date.toDate
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * With runInit false the init block skips doLoadData, which is the only place a state is posted,
 * so the edit methods and save all return early.
 */
class ShiftViewModel(
    application: Application, repo: ShiftRepository, runInit: Boolean = true,
) : CoreViewModel<ShiftRepository>(application, repo, runInit) {

    private val _state = MutableLiveData<ShiftDialogState>()
    val state: LiveData<ShiftDialogState> = _state

    /**
     * Cache of the loaded transport options, refilled on each load. Posted states get a toList
     * copy, so a later refill does not change a list already handed out.
     */
    private val _transports = mutableListOf<ShiftTransport>()

    init {
        if (runInit) {
            doLoadData()
        }
    }

    /**
     * The try expression produces the state to post. It is a start-shift state when the current
     * shift has no start, otherwise an end-shift state built from the stored start, mileage, notes
     * and transport. Any exception yields a state with NO_ID, which save refuses.
     */
    private fun doLoadData() {
        setLoading(true, true)
        viewModelScope.launch {
            val shiftState = try {
                val transportMeans = repo.loadTransportMeans().getOrThrow
                _transports.clear()
                _transports.addAll(transportMeans.map { ShiftTransport(it.id, it.description) })

                // Always take location at start, in case we use it for end shift
                val locationStart = repo.getLocation().orNull?.let {
                    it.latitude.toFloat() to it.longitude.toFloat()
                }

                val currentShift = repo.loadCurrentShift().getOrThrow
                val start = currentShift.start
                if (start == null) {
                    ShiftDialogState(
                        currentShift.id, true, false,
                        startDate = Date().toString(DISPLAY_FORMAT),
                        endDate = "", startMileage = "", endMileage = "", notes = "", null,
                        _transports.toList(), true, locationStart
                    )
                } else {
                    // The stored start coordinates form a pair only when both latitude and
                    // longitude are present; if either is null, both are dropped.
                    val locStart = currentShift.locStartLat?.let { lat ->
                        currentShift.locStartLng?.let { lng -> lat to lng }
                    }
                    ShiftDialogState(
                        currentShift.id, false, true,
                        start.toString(DISPLAY_FORMAT), Date().toString(DISPLAY_FORMAT),
                        currentShift.mileageStart?.toString().orEmpty(), "",
                        currentShift.notes.orEmpty(),
                        _transports.firstOrNull { it.id == currentShift.transportId }?.copy(),
                        _transports.toList(), true, locStart, locationStart
                    )
                }
            } catch (ex: Throwable) {
                reportError(ex)
                ShiftDialogState(NO_ID)
            } finally {
                setLoading(false)
            }
            // The post happens after finally has cleared the loading flag, and postValue delivers
            // the value to observers on the main thread later.
            _state.postValue(shiftState)
        }
    }

    fun newMileageStart(mileage: String) {
        val shiftState = _state.value ?: return
        LogCat.log(ShiftViewModelNewMileageStartClosure)
        // Only text that parses as an Int is stored. For example, "1500" replaces the value, while
        // "12a" or an empty string leaves the previous mileage in place.
        if (mileage.toIntOrNull() != null) {
            _state.postValue(shiftState.copy(startMileage = mileage))
        }
    }

    fun newMileageEnd(mileage: String) {
        val shiftState = _state.value ?: return
        LogCat.log(ShiftViewModelNewMileageEndClosure)
        if (mileage.toIntOrNull() != null) {
            _state.postValue(shiftState.copy(endMileage = mileage))
        }
    }

    fun newNotes(notes: String) {
        val shiftState = _state.value ?: return
        LogCat.log(ShiftViewModelNewNotesClosure)
        _state.postValue(shiftState.copy(notes = notes))
    }

    fun transportSelected(transport: ShiftTransport?) {
        val shiftState = _state.value ?: return
        LogCat.log(ShiftViewModelTransportSelectedClosure)
        // Membership is checked with contains, so null or a transport outside the loaded list
        // leaves the selection unchanged.
        if (shiftState.transportations.contains(transport)) {
            _state.postValue(shiftState.copy(selectedTransportation = transport))
        }
    }

    fun cancel() {
        // false marks a dismissal without saving; save posts Dismiss(true) only after the
        // repository call succeeds.
        command.postValue(ShiftScreenCommand.Dismiss(false))
    }

    fun save() {
        val shiftState = _state.value ?: return
        // Saving is skipped when allowSave is false or when the state came from a failed load.
        if (!shiftState.allowSave || shiftState.id == NO_ID) {
            return
        }
        setLoading(true)
        viewModelScope.launch {
            try {
                val start = shiftState.startDate.toDate(DISPLAY_FORMAT) ?: throw MessageThrowable(
                    "Μη έγκυρη ημ/νία έναρξης βάρδιας"
                )
                val startMileage =
                    shiftState.startMileage.toIntOrNull() ?: throw MessageThrowable(
                        "Μη έγκυρη χιλιομετρική τιμή για την έναρξη βάρδιας"
                    )
                val notes = shiftState.notes
                val transportId = shiftState.selectedTransportation?.id
                    ?: throw MessageThrowable("Παρακαλώ επιλέξτε μεταφορικό μέσο")

                if (shiftState.showEndGroup) {
                    //This is end shift
                    val calendarCompleted = repo.shiftsCalendarCompleted()
                    if (calendarCompleted) {
                        val incompleteActivities = repo.existsIncompleteActivities(start)
                        if (incompleteActivities) {
                            throw MessageThrowable(
                                "Υπάρχουν δραστηριότητες στην βάρδια που δεν έχουν ολοκληρωθεί"
                            )
                        }
                    }

                    // A location already held in the state is used first. Otherwise one is fetched
                    // now, and it may still end up null.
                    val locEnd = shiftState.locEnd ?: repo.getLocation().orNull?.let {
                        it.latitude.toFloat() to it.longitude.toFloat()
                    }

                    val end = shiftState.endDate.toDate(DISPLAY_FORMAT)
                        ?: throw MessageThrowable(
                            "Μη έγκυρη ημ/νία λήξης βάρδιας"
                        )
                    val endMileage = shiftState.endMileage.toIntOrNull()
                        ?: throw MessageThrowable(
                            "Μη έγκυρη χιλιομετρική τιμή για την λήξη βάρδιας"
                        )
                    val initStart = shiftState.startMileage.toIntOrNull() ?: 0
                    // For example, a start of 1200 and an end of 1150 is rejected, while an end of
                    // 1200 passes.
                    if (endMileage < initStart){
                        throw MessageThrowable(
                            "Η τελική χιλιομετρική τιμή δεν μπορεί να είναι μικρότερη από την αρχική"
                        )
                    }
                    repo.endShift(
                        shiftState.id, start, end, startMileage, endMileage, notes,
                        transportId, shiftState.locStart, locEnd
                    ).getOrThrow
                } else {
                    val locStart = shiftState.locStart ?: repo.getLocation().orNull?.let {
                        it.latitude.toFloat() to it.longitude.toFloat()
                    }

                    repo.startShift(
                        shiftState.id, start, startMileage, notes, transportId, locStart
                    ).getOrThrow
                }
                command.postValue(ShiftScreenCommand.Dismiss(true))
            } catch (ex: MessageThrowable) {
                showWarning(ex.message)
            } catch (ex: Throwable) {
                reportError(ex)
            } finally {
                setLoading(false)
            }
        }
    }

    companion object {
        /**
         * The same pattern formats dates in doLoadData and parses them in save, so a displayed
         * date reads back to minute precision.
         */
        private const val DISPLAY_FORMAT = "HH:mm dd/MM/yyyy"
        private val NO_ID: UUID = UUID(0L, 0L)
    }
}
