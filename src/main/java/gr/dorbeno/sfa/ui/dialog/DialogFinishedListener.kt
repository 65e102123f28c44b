/*
 * Defines the callback that reports how a dialog closed. It passes the dialog, its id, the button
 * pressed and an optional payload bundle, and the implementer returns a Boolean.
 */
package gr.dorbeno.sfa.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

interface DialogFinishedListener {
    companion object {
        const val BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE
        const val BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE
        const val BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL
        /**
         * DialogInterface uses negative numbers for its button constants, so 0 does not clash with
         * any of them and marks a dialog closed without a button.
         */
        const val BUTTON_CANCELED = 0
    }

    fun onDialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean
}
