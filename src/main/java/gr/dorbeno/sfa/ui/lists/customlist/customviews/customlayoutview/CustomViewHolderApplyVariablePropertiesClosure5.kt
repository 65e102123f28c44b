/*
 * Builds the error message for a failed variable-property step only when invoked, putting the
 * widget, the data row and the exception on separate lines with CRLF breaks.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget

internal class CustomViewHolderApplyVariablePropertiesClosure5(private val widget: LayoutWidget, private val dataRow: CursorRow, private val e: Exception) : () -> String {
    override fun invoke() = "Error during apply variable properties \r\n ${widget} \r\n ${dataRow} \r\n ${e}"
}
