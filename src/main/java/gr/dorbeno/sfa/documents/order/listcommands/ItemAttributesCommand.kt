/*
 * Opens the item attributes dialog for the list row's item. After the base execute, CompanyId and
 * ItemId are read from mData, converted to strings and passed to the dialog's factory. The dialog
 * is shown with the tag "ItemAttributesDialog". When the stored context resolves to no activity or
 * fragment manager, the command does nothing more.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import android.content.Context
import gr.dorbeno.sfa.activities.items.fragments.ItemAttributesDialog
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.getActivity
import gr.dorbeno.sfa.utils.store.Store

/**
 * Executes the item attributes command and opens the dialog
 **/
class ItemAttributesCommand(private val context: Context, command: CustomViewCommandDefinition) :
    ListItemCommand(command) {
    companion object {
        const val TAG = "item_attributes"
    }

    /**
     * Holds the same definition that was passed to the base constructor.
     */
    var mCommand: CustomViewCommandDefinition = command

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)
        val companyId = mData.get("CompanyId").toString()
        val itemId = mData.get("ItemId").toString()
        context.getActivity()?.supportFragmentManager?.let {
            ItemAttributesDialog.newInstance(companyId, itemId)
                .show(it, "ItemAttributesDialog")
        }
    }

}
