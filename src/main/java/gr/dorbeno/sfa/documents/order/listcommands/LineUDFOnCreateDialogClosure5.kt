/*
 * Once the line UDF dialog is shown, sets its positive button's click handler so that pressing it
 * just dismisses the dialog.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import android.content.DialogInterface
import gr.dorbeno.sfa.modules.udf.LineUDF

internal class LineUDFOnCreateDialogClosure5(val udf: LineUDF) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        udf.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { udf.dialog.dismiss() }
    }

}
