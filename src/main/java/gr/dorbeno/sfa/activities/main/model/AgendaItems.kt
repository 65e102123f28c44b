/*
 * Outcome of loading agenda items: a titled item list or an error message.
 */
package gr.dorbeno.sfa.activities.main.model

sealed class AgendaItems {
	data class Success(val items: List<AgendaItem>, val title: String) : AgendaItems()
	data class Failure(val error: String) : AgendaItems()
}
