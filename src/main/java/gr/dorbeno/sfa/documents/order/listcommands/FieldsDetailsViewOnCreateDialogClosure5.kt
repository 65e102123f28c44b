package gr.dorbeno.sfa.documents.order.listcommands

import android.content.DialogInterface

/**
 * Fired when the dialog is shown.
 * It will find the ok button and make it finish the dialog on the fieldsDetailsView
 */
internal class FieldsDetailsViewOnCreateDialogClosure5(val fieldsDetailsView: FieldsDetailsView) : DialogInterface.OnShowListener {
  override fun onShow(di: DialogInterface?) {
    // The listener is set on show so that pressing OK runs dialogFinished in place of the default
    // handling.
    fieldsDetailsView.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
      fieldsDetailsView.dialogFinished()
    }
  }
}
