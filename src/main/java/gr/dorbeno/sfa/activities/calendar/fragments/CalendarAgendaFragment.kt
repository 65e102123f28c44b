/*
 * Shows the calendar agenda as a scrolling list driven by the view model's agenda state. Each
 * emitted state is handed to the adapter. If the state asks for a date, the list jumps to the item
 * with that date. Day and appointment clicks reported by the adapter are passed back to the view
 * model.
 */
package gr.dorbeno.sfa.activities.calendar.fragments

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.adapters.CalendarAgendaAdapter
import gr.dorbeno.sfa.activities.calendar.models.CalendarAgendaState
import gr.dorbeno.sfa.activities.calendar.viewmodels.CalendarViewModel
import gr.dorbeno.sfa.activities.core.CoreFragment
import java.util.Date

class CalendarAgendaFragment : CoreFragment<CalendarViewModel>(), CalendarAgendaAdapter.Listener {
    override val layout: Int = R.layout.fragment_calendar_agenda

    /**
     * Looked up lazily through requireView, so it must be first read only while the fragment's
     * view exists; otherwise requireView throws.
     */
    private val agenda by lazy {
        requireView().findViewById<RecyclerView>(R.id.calendar_agenda_list)
    }
    private val adapter by lazy {
        CalendarAgendaAdapter(this)
    }

    override fun initializeView(state: Bundle?) {
        agenda.adapter = adapter
    }

    override fun setUpObservers(vm: CalendarViewModel) {
        observe(vm.agenda) { updateState(it) }
    }

    private fun updateState(state: CalendarAgendaState?) {
        state ?: return

        // The index search below runs over the same state.items list that is submitted here.
        adapter.submit(state.items)
        // Scrolls only when some item's date equals scrollTo exactly; with items dated A, B, C and
        // scrollTo B it scrolls to index 1, while no match (-1) leaves the position unchanged.
        state.scrollTo?.also { scrollTo ->
            state.items.indexOfFirst { it.date == scrollTo }.takeIf { it != -1 }?.also { index ->
                agenda.scrollToPosition(index)
            }
        }
    }

    override fun dayClicked(day: Date) {
        vm.agendaDayClicked(day)
    }

    override fun appointmentClicked(id: String) {
        vm.agendaAppointmentClicked(id)
    }

    companion object {
        const val TAG = "CalendarAgendaFragment"

        fun newInstance() = CalendarAgendaFragment()
    }
}
