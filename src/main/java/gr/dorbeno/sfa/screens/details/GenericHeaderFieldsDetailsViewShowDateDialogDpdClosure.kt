/*
 * Writes the date chosen in a date dialog into a text field as year-month-day, without zero
 * padding.
 */
package gr.dorbeno.sfa.screens.details

import android.app.DatePickerDialog
import android.widget.DatePicker

import com.google.android.material.textfield.TextInputEditText

internal class GenericHeaderFieldsDetailsViewShowDateDialogDpdClosure(private val editText: TextInputEditText) : DatePickerDialog.OnDateSetListener {
    /**
     * For example, a picker month of 0 with day 7 ends the text in -1-7.
     */
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // the picker's month is zero-based
        editText.setText("$year-${month + 1}-$dayOfMonth")
    }
}
