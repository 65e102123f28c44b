/*
 * Once the dialog is shown, it replaces the positive and negative button handlers so that each
 * press calls dialogFinished with true or false.
 */
package gr.dorbeno.sfa.screens.details

import android.content.DialogInterface

internal class GenericHeaderFieldsDetailsViewOnCreateDialogClosure(private val view: GenericHeaderFieldsDetailsView) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        // The buttons exist only once the dialog is shown, so their handlers are set here.
        view.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { view.dialogFinished(true) }
        view.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { view.dialogFinished(false) }
    }
}
