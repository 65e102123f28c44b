/*
 * Wraps a platform date picker in a DialogFragment, seeded from the year, month and day that
 * newInstance stores in the arguments. It forwards the picked date to the activity if the activity
 * implements PlanDayPickerDialogParent. Cancelling forwards three nulls instead.
 */
package gr.dorbeno.sfa.main.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment

class PlanDayPickerDialog : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val year = arguments!!.getInt(YEAR)
        val month = arguments!!.getInt(MONTH)
        val day = arguments!!.getInt(DAY)

        // The fragment serves as both the date-set listener and the cancel listener of the inner
        // dialog. The month is passed unchanged, in DatePickerDialog's zero-based form.
        return DatePickerDialog(context!!, this, year, month, day).apply {
            setOnCancelListener(this@PlanDayPickerDialog)
        }
    }

    /**
     * All three values null tell the activity that no date was chosen.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? PlanDayPickerDialogParent)?.onDateSelected(null, null, null)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        (activity as? PlanDayPickerDialogParent)?.onDateSelected(year, month, dayOfMonth)
    }

    interface PlanDayPickerDialogParent {
        fun onDateSelected(year: Int?, month: Int?, day: Int?)
    }

    companion object {

        @JvmField val TAG = "DatePickerDialogFragment"

        private val ID = "DatePickerDialogFragment_ID"

        @JvmField val YEAR = "DatePickerDialogFragment_YEAR"

        @JvmField val MONTH = "DatePickerDialogFragment_MONTH"

        @JvmField val DAY = "DatePickerDialogFragment_DAY"

        @JvmStatic
        fun newInstance(id: Int, year: Int, month: Int, day: Int): DialogFragment {
            val dialog = PlanDayPickerDialog()
            val args = Bundle()
            args.putInt(ID, id)
            args.putInt(YEAR, year)
            args.putInt(MONTH, month)
            args.putInt(DAY, day)
            dialog.arguments = args
            return dialog
        }
    }
}
