/*
 * Once the dialog is shown, its positive button is set to only dismiss the LineUDF dialog, with no
 * other call into LineUDF.
 */
package gr.dorbeno.sfa.modules.udf

import android.content.DialogInterface
import android.widget.Button

internal class LineUDFOnCreateDialogClosure5(private val udf: LineUDF) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        val button: Button = udf.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setOnClickListener { udf.dialog.dismiss() }
    }
}
