/*
 * Models each state of the item balance dialog as a subclass that fixes the shared title, loading,
 * error and item fields, so a view can render from those fields alone.
 */
package gr.dorbeno.sfa.activities.items.models

import gr.dorbeno.sfa.modules.translations.Localization

sealed class ItemBalanceDialogState(val title: String, val loading: Boolean = false, val error: String? = null, val items: List<ItemBalanceItem> = listOf()) {
    /**
     * Init and Loading hold identical values, so only the object itself tells them apart.
     */
    object Init: ItemBalanceDialogState(Localization.translate("Ανάλυση Υπολοίπων"), loading = true)
    object Loading: ItemBalanceDialogState(Localization.translate("Ανάλυση Υπολοίπων"), loading = true)
    class Error(title: String, error: String): ItemBalanceDialogState(title, false, error)
    class Viewing(title: String, items: List<ItemBalanceItem>): ItemBalanceDialogState(title, false, null, items)
}
