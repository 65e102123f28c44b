/*
 * Opens an attributes dialog for one order list row, but only after checking that the command
 * definition names a column and that this column exists in the row data. If either check fails, it
 * reports an error and returns without showing anything. When the dialog finishes, the list is
 * marked for refresh only if the alternate code changed. It then signals completion and dismisses
 * the dialog.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store

class ShowAttributesCommand(command: CustomViewCommandDefinition) : ListItemCommand(command) {
    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)

        val column = mCommand.column
        // A column that is null, empty or only whitespace stops execution here, and no dialog
        // opens.
        if (column.isNullOrBlank()) {
            ErrorReporter.reportError(
                Exception(
                    Localization.translate(
                        "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                        "'column'",
                        ""
                    )
                ), true
            )
            return
        }

        if (!mData.contains(mCommand.column)) {
            ErrorReporter.reportError(Exception("Column '${mCommand.column}' was not found"), true)
            return
        }

        showAttributesDialog(store, data)
    }

    private fun showAttributesDialog(store: Store, data: CursorRow) {
        try {
            // With no current activity, the method returns silently: nothing is reported and
            // triggerOnFinished is never called.
            val activity = SFA.Activity ?: return
            // The cast requires an OrderStore, so any other store throws here and is caught below.
            // Creating and showing the dialog both sit inside the try.
            ItemAlterCodeAttrsDialog.newInstance(store as OrderStore, data)
                .setOnFinishListener { dialog, alterCodeChanged -> dialogFinished(dialog, alterCodeChanged) }
                .show(activity.supportFragmentManager, "ItemAlterCodeAttrsDialog")
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }

    private fun dialogFinished(dialog: DialogFragment, alterCodeChanged: Boolean) {
        // A dialog that left the alternate code unchanged leaves mRequiresRefresh as it already
        // was.
        if (alterCodeChanged) {
            mRequiresRefresh = true
        }
        // Completion is signalled before the dialog is dismissed.
        triggerOnFinished()
        dialog.dismiss()
    }

    companion object {
        @JvmField
        val TAG = "show_attributes_value"
    }
}
