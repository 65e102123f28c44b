/*
 * Async block that logs in with the typed username and password by a synchronous repository call.
 * On success it closes the login dialog if it is still showing and tells AuthManager to stop
 * reacting on errors. On failure it shows the error and re-enables the button and both inputs.
 */
package gr.dorbeno.sfa.screens.base

import android.app.Dialog
import android.widget.Button
import android.widget.EditText

import gr.dorbeno.sfa.auth.AuthManager
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.utils.async.AsyncBlock
import gr.dorbeno.sfa.utils.async.AsyncContext
import gr.dorbeno.sfa.utils.errors.ErrorReporter

/**
 * Async block for login.
 */
internal class BaseActivityTryToLoginClosure(
    private val manager: DataRepository,
    private val username: EditText,
    private val password: EditText,
    private val dialog: Dialog,
    private val button: Button
) : AsyncBlock {
    override fun run(asyncContext: AsyncContext) {
        val username = username.text.toString()
        val password = password.text.toString()
        val err = manager.loginSync(username, password)
        if (err == null) {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            AuthManager.getInstance().setReactingOnError(false)
        } else {
            // Only the widget updates below are posted with runOnUi; the error message and the
            // dialog dismissal run in this block's own context.
            ErrorReporter.showMessage(err)

            // Re-enable everything.
            asyncContext.runOnUi {
                button.isEnabled = true
                // The this qualifier is needed because the local username and password strings
                // shadow the EditText fields.
                this.username.isEnabled = true
                this.password.isEnabled = true
            }
        }
    }
}
