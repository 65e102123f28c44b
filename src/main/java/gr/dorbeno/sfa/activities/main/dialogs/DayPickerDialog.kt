/*
 * Shows a platform date picker whose starting date and caller-chosen type code come from the
 * fragment's arguments, set by newInstance. Whether the user picks a date or cancels, the hosting
 * activity gets the result through PlanDayPickerDialogParent.onDateSelected, along with the type.
 * This lets one activity tell apart several pickers it opened.
 */
package gr.dorbeno.sfa.activities.main.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment

class DayPickerDialog : DialogFragment(), DatePickerDialog.OnDateSetListener {

    companion object {
        const val TAG = "DatePickerDialogFragment"
        private const val ID = "${TAG}_ID"
        const val YEAR = "${TAG}_YEAR"
        const val MONTH = "${TAG}_MONTH"
        const val DAY = "${TAG}_DAY"
        const val TYPE = "${TAG}_TYPE"

        @JvmStatic
        fun newInstance(id: Int, year: Int, month: Int, day: Int, type: Int): DialogFragment =
            DayPickerDialog().apply {
                arguments = Bundle().apply {
                    putInt(ID, id)
                    putInt(YEAR, year)
                    putInt(MONTH, month)
                    putInt(DAY, day)
                    putInt(TYPE, type)
                }
            }
    }

    /**
     * Null only when the fragment has no arguments; if arguments exist but lack TYPE, getInt
     * yields 0.
     */
    private val type: Int?
        get() = arguments?.getInt(TYPE)

    /**
     * requireArguments throws if the fragment was not built through newInstance or given a bundle.
     * The values go straight to DatePickerDialog, so month follows its zero-based numbering.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val year = requireArguments().getInt(YEAR)
        val month = requireArguments().getInt(MONTH)
        val day = requireArguments().getInt(DAY)
        return DatePickerDialog(requireContext(), this, year, month, day).apply {
            // The fragment itself is the cancel listener, so back or outside taps reach onCancel
            // below.
            setOnCancelListener(this@DayPickerDialog)
        }
    }

    /**
     * Cancelling reports all date parts as null but still passes type, so the parent knows which
     * picker was dismissed.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? PlanDayPickerDialogParent)?.onDateSelected(null, null, null, type)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        (activity as? PlanDayPickerDialogParent)?.onDateSelected(year, month, dayOfMonth, type)
    }

    /**
     * The hosting activity must implement this, or results are silently dropped by the safe cast.
     */
    interface PlanDayPickerDialogParent {
        fun onDateSelected(year: Int?, month: Int?, day: Int?, type: Int?)
    }

}
