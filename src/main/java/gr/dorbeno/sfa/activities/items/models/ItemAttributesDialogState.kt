/*
 * Describes each state of the attributes dialog. Each subclass fixes the title, loading flag,
 * error and items through the base constructor. `Init` and `Loading` are loading singletons with
 * the same translated title. `Error` carries a message and no items. `Viewing` carries items and
 * is not loading.
 */
package gr.dorbeno.sfa.activities.items.models

import gr.dorbeno.sfa.modules.translations.Localization

sealed class ItemAttributesDialogState(
    val title: String,
    val loading: Boolean = false,
    val error: String? = null,
    val items: List<ItemAttributesItem> = listOf()
) {
    object Init : ItemAttributesDialogState(
        title = Localization.translate("Χαρακτηριστικά"),
        loading = true
    )

    object Loading : ItemAttributesDialogState(
        title = Localization.translate("Χαρακτηριστικά"),
        loading = true
    )

    class Error(title: String, error: String) : ItemAttributesDialogState(
        title = title,
        error = error
    )

    class Viewing(title: String, items: List<ItemAttributesItem>) : ItemAttributesDialogState(
        title = title,
        items = items
    )
}
