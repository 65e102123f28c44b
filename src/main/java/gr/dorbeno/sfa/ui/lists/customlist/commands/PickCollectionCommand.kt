/*
 * Handles a row picked in a selection screen. It checks that the command has a value that resolves
 * to non-blank text and a column, passes the row to the current ItemSelectionManager job, and
 * closes the screen with a success result.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import android.app.Activity
import android.content.Intent

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.list.itemselection.ItemSelectionManager
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.store.StoreItem

class PickCollectionCommand(command: CustomViewCommandDefinition): ListItemCommand(command) {

    private var column = command.column
    private var value = command.value

    companion object {
        const val TAG = "pick_collection"
    }


    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)

        // Bindings are resolved against this row's columns and the result is stored back in the
        // field, so a later execute on the same instance starts from the resolved text.
        value = DataBindingResolver.resolve(value, RowColumnBrowser(data))

        // A missing value or column is reported with a translated message naming the property and
        // TAG, and nothing is selected.
        if (value.isNullOrBlank()) {
            ErrorReporter.reportError(Throwable(Localization.translate("Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s", "'value'", "'$TAG'")), true)
            return
        }

        if (column.isNullOrBlank()) {
            ErrorReporter.reportError(Throwable(Localization.translate("Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s", "'column'", "'$TAG'")), true)
            return
        }


        // The row is wrapped in a single StoreItem under the configured column and handed to the
        // job before the activity closes.
        val list = mutableListOf<StoreItem>()
        list.add(StoreItem(column, data))

        val instance = ItemSelectionManager.getInstance()
        instance.currentJob.addItemsResult(list)

        val intent = Intent()
        // When SFA.Activity is null, neither the result nor finish takes place.
        SFA.Activity?.setResult(Activity.RESULT_OK, intent)
        SFA.Activity?.finish()
    }

}
