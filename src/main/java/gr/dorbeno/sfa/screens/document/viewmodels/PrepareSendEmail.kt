/*
 * Resolves the optional email action through the view model, reads the receiver and subject under
 * the given key names, and posts a StartIntent with a chooser built from them. With no action,
 * both stay empty.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import android.net.Uri

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.log.LogCat

internal class PrepareSendEmail(
    val model: DocumentViewModel,
    val emailAction: ContextAction?,
    private val receiverStr: String,
    private val subjStr: String,
    val data: Uri?) {

    suspend fun run(){

        var receiver = ""
        var subject = ""

        emailAction?.run {
            val resolved = model.resolveAction(this)
            // A key missing from the resolved action, or one with a null value, gives an empty string.
            receiver = resolved[receiverStr]?.value.orEmpty()
            subject = resolved[subjStr]?.value.orEmpty()

            LogCat.log { "Send email to $receiver, subject: $subject" }
        }

        // Outside the run block, this is the PrepareSendEmail instance, not the action.
        model.command.postValue(ScreenCommand.StartIntent(intent = PrepareSendEmailChooser(this, receiver, subject)))
    }

}
