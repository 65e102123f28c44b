/*
 * Builds the error message for a failed back-color step only when invoked, including the data
 * row's string form.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview

import gr.dorbeno.sfa.db.cursor.CursorRow

internal class CustomViewHolderApplyBackColorClosure(private val dataRow: CursorRow) : () -> String {
    override fun invoke() = "Error during apply back color \r\n  ${dataRow}"
}
