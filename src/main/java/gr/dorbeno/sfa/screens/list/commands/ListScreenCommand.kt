/*
 * Groups the commands a list screen can issue as ScreenCommand subtypes nested in
 * ListScreenCommand, where data classes carry the values each command needs, such as a photo file,
 * a document Uri or table and row ids, and objects carry none.
 */
package gr.dorbeno.sfa.screens.list.commands

import android.net.Uri
import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.io.File

sealed class ListScreenCommand {
    data class ExitScreen(val result: Int) :  ScreenCommand()
    object SelectFile : ScreenCommand()
    data class CameraUpload(val photo: File) :  ScreenCommand()
    data class OpenRelatedDocument(val uri: Uri) :  ScreenCommand()
    object Refresh : ScreenCommand()
    data class ShowFileInputDialog(val filename: String, val uri: Uri) : ScreenCommand()
    data class ConfirmDelete(val table: String, val id: String) : ScreenCommand()
    /**
     * Both flags default to false, so a caller may pass only the reason and document id.
     */
    data class ShowCancellationJustification(
            val reason: String,
            val docId: String,
            val warning: Boolean = false,
            val requiredCancellationJustification: Boolean = false
    ) : ScreenCommand()

    data class ShowFastComPolicySelect(
            val key: String,
            val itemId: String,
            val companyId: String,
            val customerId: String,
            val docTypeId: String,
            val warehouseId: String
    ) : ScreenCommand()
}
