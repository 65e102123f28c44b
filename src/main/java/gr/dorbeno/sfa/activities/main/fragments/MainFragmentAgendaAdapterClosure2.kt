/*
 * Supplies a new AgendaAdapter whose callback passes each received value to the fragment's
 * vm.viewAppointment.
 */
package gr.dorbeno.sfa.activities.main.fragments

import gr.dorbeno.sfa.activities.main.adapters.AgendaAdapter

internal class MainFragmentAgendaAdapterClosure2(
    private val fragment: MainFragment
) : () -> AgendaAdapter {

	override fun invoke() = AgendaAdapter { fragment.vm.viewAppointment(it) }
}
