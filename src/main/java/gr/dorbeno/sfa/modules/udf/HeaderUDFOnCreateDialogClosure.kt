/*
 * Installs click handlers on the dialog's positive and negative buttons once it is shown, sending
 * both to HeaderUDF.dialogFinished.
 */
package gr.dorbeno.sfa.modules.udf

import android.content.DialogInterface
import android.widget.Button

internal class HeaderUDFOnCreateDialogClosure(private val udf: HeaderUDF) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        val button: Button = udf.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The flag is the inverse of readOnly, so on a read-only UDF the positive button acts like
        // the negative one.
        button.setOnClickListener { udf.dialogFinished(!udf.readOnly) }

        val buttonNegative: Button = udf.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        buttonNegative.setOnClickListener { udf.dialogFinished(false) }
    }
}
