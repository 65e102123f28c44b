/*
 * Models the links dialog as four states: Init and Loading share one translated title and set
 * loading, Error carries a message, and Viewing carries the rows, with error otherwise null and
 * items empty.
 */
package gr.dorbeno.sfa.activities.items.models

import gr.dorbeno.sfa.modules.translations.Localization

sealed class ItemLinksDialogState(
  val title: String,
  val loading: Boolean = false,
  val error: String? = null,
  val items: List<ItemLinksItem> = listOf(),
) {
  object Init : ItemLinksDialogState(Localization.translate("Υπερσύνδεσμοι"), loading = true)
  object Loading : ItemLinksDialogState(Localization.translate("Υπερσύνδεσμοι"), loading = true)
  class Error(title: String, error: String) : ItemLinksDialogState(title, error = error)
  class Viewing(title: String, items: List<ItemLinksItem>) : ItemLinksDialogState(title, items = items)
}
