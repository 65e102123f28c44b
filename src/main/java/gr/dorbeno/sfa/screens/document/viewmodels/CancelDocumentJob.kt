/*
 * Prepares the cancellation prompt by gathering document data on the Default dispatcher, building
 * a title from the document code and today's date, and posting a command to show the justification
 * dialog.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.utils.date.toString
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DocumentViewModel.cancelDocumentJob() {
    val gatheredData = withContext(Dispatchers.Default) { manager.gatherData(false) }
    val title = getString(
        "Ακυρωτική: %s - %s",
        gatheredData.getString("DocumentCode") ?: gatheredData.getString("RefDocumentCode") ?: "",
        Date().toString("dd/MM/yy")
    )
    // The boolean is true only while recordStatus is below 6.
    command.postValue(
        DocumentScreenCommand.ShowCancellationJustification(
            title, manager.recordStatus.value < 6,
            gatheredData.getBool("RequiredCancellationJustification")
        )
    )
}
