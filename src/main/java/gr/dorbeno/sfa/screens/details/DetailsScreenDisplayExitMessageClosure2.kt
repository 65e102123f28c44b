/*
 * A dialog click listener that only closes the dialog that was clicked.
 */
package gr.dorbeno.sfa.screens.details

import android.content.DialogInterface

internal object DetailsScreenDisplayExitMessageClosure2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) = di.dismiss()
}
