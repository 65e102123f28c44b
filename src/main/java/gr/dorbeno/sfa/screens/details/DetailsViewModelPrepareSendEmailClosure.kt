/*
 * Builds an email share intent for a content URI and posts it as a chooser start command. The
 * recipient and subject come from a context action resolved against the row, and any failure is
 * shown as a warning.
 */
package gr.dorbeno.sfa.screens.details

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.ScreenCommand
import kotlinx.coroutines.CoroutineScope

internal class DetailsViewModelPrepareSendEmailClosure(private val model: DetailsViewModel, private val emailAction: ContextAction?, private val row: CursorRow, private val receiverStr: String, private val subjStr: String, private val data: Uri) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val action = emailAction?.let { model.resolveCheckedAction(it, row) }

            // Each value is looked up by its key in the resolved action and falls back to an empty
            // string when the action is null or lacks that key.
            val receiver = action?.get(receiverStr)?.value ?: ""
            val subject = action?.get(subjStr)?.value ?: ""

            // The intent is created inside the lambda passed to StartIntent, so it is built only
            // when that lambda is invoked.
            model.command.postValue(ScreenCommand.StartIntent {
                Intent(Intent.ACTION_SEND).apply {
                    // The same URI serves as both the data and the attached stream, and the MIME
                    // type becomes vnd.android.cursor.dir/email.
                    setDataAndType(this@DetailsViewModelPrepareSendEmailClosure.data, ContentResolver.CURSOR_DIR_BASE_TYPE + "/email")
                    putExtra(Intent.EXTRA_STREAM, this@DetailsViewModelPrepareSendEmailClosure.data)
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(receiver))
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, "")
                }.let { intent ->
                    Intent.createChooser(intent, "Sending signed report ...")
                }
            })

        } catch (t: Throwable) {
            // A throwable without a message falls back to the fixed text.
            model.showWarning(t.message ?: "Άγνωστο Λάθος")
        }
    }
}
