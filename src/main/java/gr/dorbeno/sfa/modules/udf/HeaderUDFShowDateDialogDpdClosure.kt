/*
 * Date-set listener that writes the picked date into the captured text field.
 */
package gr.dorbeno.sfa.modules.udf

import android.app.DatePickerDialog
import android.widget.DatePicker

import com.google.android.material.textfield.TextInputEditText

internal class HeaderUDFShowDateDialogDpdClosure(private val editText: TextInputEditText) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The month arrives zero-based and nothing is padded, so year 2024, month 0, day 7 gives
        // 2024-1-7.
        editText.setText("$year-${month + 1}-$dayOfMonth")
    }
}
