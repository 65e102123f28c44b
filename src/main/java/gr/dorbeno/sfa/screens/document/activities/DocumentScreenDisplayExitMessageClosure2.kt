package gr.dorbeno.sfa.screens.document.activities

import android.content.DialogInterface

/**
 * A listener that just dismisses the dialog
 */
internal object DocumentScreenDisplayExitMessageClosure2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // The button index is ignored; every button just dismisses.
        di.dismiss()
    }
}
