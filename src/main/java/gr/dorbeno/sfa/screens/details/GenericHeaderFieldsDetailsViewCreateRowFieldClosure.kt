/*
 * Writes a check box's state back into a cursor row, storing 1 when checked and 0 when cleared
 * under the given column name.
 */
package gr.dorbeno.sfa.screens.details

import android.widget.CompoundButton

import gr.dorbeno.sfa.db.cursor.CursorRow

internal class GenericHeaderFieldsDetailsViewCreateRowFieldClosure(private val data: CursorRow, private val columnName: String) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        data.put(columnName, if (isChecked) 1 else 0)
    }
}
