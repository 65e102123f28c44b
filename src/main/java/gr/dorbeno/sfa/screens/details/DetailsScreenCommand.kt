/*
 * Declares the commands a details screen can be sent: loaded or updated row data, save marking,
 * dialogs to show, a PDF to open, refresh and finish, each an immutable data class or singleton
 * object.
 */
package gr.dorbeno.sfa.screens.details

import android.net.Uri
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.ScreenCommand

/**
 * The private constructor leaves this class unusable from outside; each nested command extends
 * ScreenCommand directly, so this class only groups them by name.
 */
abstract class DetailsScreenCommand private constructor() : ScreenCommand() {

    data class EntityLoaded(val data: CursorRow) : ScreenCommand()

    object MarkSaved : ScreenCommand()

    data class UpdateValues(val data: CursorRow) : ScreenCommand()

    data class ShowPdfSignDialog(val action: ContextAction, val pdfPath: String?, val leftOrRight: String?, val official: Boolean, val signPath: String, val offset: Map<String, Int>) : ScreenCommand()

    data class SelectDocumentSignType(val curAction: ContextAction) : ScreenCommand()

    object Refresh : ScreenCommand()

    object Finish : ScreenCommand()

    data class OpenPdf(val uri: Uri, val send: Boolean, val receiver: String?, val subject: String) : ScreenCommand()

    data class ShowCancellationJustification(val reason: String, val docId: String, val warning: Boolean = false) : ScreenCommand()

    /**
     * The payload defaults to null when the caller passes no extra values.
     */
    data class ShowSelectionDialog(val title: String?, val data: List<PickerItem>, val payload: Map<String, Any>? = null) : ScreenCommand()

    data class ShowHeaderUDFDialog(val tableAlias: String?, val data: Map<String, String>, val domain: Int, val titlesTable: String, val nameLookups: String, val keyLookups: String, val readonly: Boolean) : ScreenCommand()
}
