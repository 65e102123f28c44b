/*
 * A list-item command that opens the document linked to a list row, by download or by view
 * depending on the downloadFile flag fixed at construction. execute runs the base command, then
 * passes the row's RelatedDocumentId to downloadFile. downloadFile finds the current activity
 * through SFA.Activity and calls the matching method on the ListScreen view model. A missing
 * activity, or one that is not a ListScreen, is raised as a Throwable and sent to ErrorReporter,
 * so no error leaves the command.
 */
package gr.dorbeno.sfa.screens.list.viewcommands

import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.screens.list.ListViewModel
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.store.Store

class DownloadFileCommand(command: CustomViewCommandDefinition, val downloadFile: Boolean) : ListItemCommand(command) {

    companion object {
        const val TAG_DOWNLOAD = "download_file"
        const val TAG_VIEW = "view_file"
    }

    /**
     * Executes the action associated with the given button
     *
     * @param data [CursorRow] corresponding to one of the items appearing in the list
     * @param store [Store] for obtaining screen specific data
     */
    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)
        // A null RelatedDocumentId makes the command do nothing after the base execute, with no
        // error reported.
        data.getString("RelatedDocumentId")?.also { downloadFile(it) }
    }

    private fun downloadFile(id: String) {
        LogCat.log { id }
        try {
            val activity: AppCompatActivity? = SFA.Activity
            // These throws land in the catch below, so the translated message reaches
            // ErrorReporter as an error instead of crashing the list.
            if (activity == null) {
                throw Throwable(Localization.translate("Η δραστηριότητα δεν βρέθηκε"))
            }

            // Only a ListScreen exposes the vm that carries downloadFile and viewFile, so any
            // other activity counts as invalid.
            if (activity is ListScreen) {
                val vm: ListViewModel = activity.vm
                if (downloadFile) {
                    vm.downloadFile(id)
                } else {
                    vm.viewFile(id)
                }
            } else {
                throw Throwable(Localization.translate("Μη έγκυρη δραστηριότητα"))
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(e)
        }
    }
}
