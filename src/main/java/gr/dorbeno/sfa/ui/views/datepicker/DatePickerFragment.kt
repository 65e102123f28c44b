/*
 * Shows a date picker, a time picker, or a date picker followed by a time picker, chosen by the
 * mode stored in the fragment's arguments. getInstance puts the mode, the starting time and the
 * from-today flag in a Bundle. onCreateDialog reads them back into one Calendar, and the picker
 * callbacks change that Calendar. The result goes to the DatePickedListener, and cancelling calls
 * onCancelSelected. Set the listener and ready callback before the dialog is created.
 */
package gr.dorbeno.sfa.ui.views.datepicker

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateFormat

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.date.toStartOfDay

import java.util.Calendar
import java.util.Date

import kotlin.jvm.JvmStatic

/**
 * Picks a date, and then the time too in DATETIME mode.
 */
class DatePickerFragment : DialogFragment() {
    private var listener: DatePickedListener? = null
    private var readyCallback: OnDialogFragmentReadyCallback? = null

    interface DatePickedListener {
        fun onDatePicked(date: Date)

        /** The user closed the picker (date or time) without picking. */
        fun onCancelSelected()
    }

    fun interface OnDialogFragmentReadyCallback {
        fun onDialogFragmentReady()
    }

    fun setOnDatePickedListener(listener: DatePickedListener?): DatePickerFragment {
        this.listener = listener
        return this
    }

    /** Called once the dialog exists, for callers that attach their listeners only then. */
    fun setOnDialogFragmentReadyCallback(callback: OnDialogFragmentReadyCallback?): DatePickerFragment {
        this.readyCallback = callback
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing mode means DATE. A name that is not a DateMode constant makes valueOf throw.
        val mode = DateTimeUtils.DateMode.valueOf(args.getString(PARAM_MODE) ?: DateTimeUtils.DateMode.DATE.name)
        // The current time is used only if the arguments carry no date, which getInstance never
        // leaves out.
        val calendar = Calendar.getInstance().apply { timeInMillis = args.getLong(PARAM_DATE, System.currentTimeMillis()) }

        if (mode == DateTimeUtils.DateMode.TIME) {
            // A time-only field skips the date and keeps the day it was given.
            readyCallback?.onDialogFragmentReady()
            // Only the hour and minute change and seconds become 0. The day and the milliseconds
            // stay as they started.
            return TimePickerDialog(requireContext(), { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                listener?.onDatePicked(calendar.time)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext()))
        }

        val dialog = DatePickerDialog(requireContext(), { _, year, month, day ->
            calendar.set(year, month, day)
            if (mode == DateTimeUtils.DateMode.DATETIME) {
                // The date dialog closes and a second dialog opens that the fragment does not own,
                // so its cancellation is handled in pickTime.
                pickTime(calendar)
            } else {
                listener?.onDatePicked(calendar.time)
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        if (args.getBoolean(PARAM_FROM_TODAY)) {
            // Days before the value toStartOfDay gives for now cannot be picked.
            dialog.datePicker.minDate = Date().toStartOfDay().time
        }
        // Runs before the dialog is returned and shown.
        readyCallback?.onDialogFragmentReady()
        return dialog
    }

    private fun pickTime(calendar: Calendar) {
        // If the fragment is no longer attached, no time picker opens and the listener hears
        // nothing.
        val context = context ?: return
        TimePickerDialog(context, { _, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)
            listener?.onDatePicked(calendar.time)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).apply {
            // Cancelling this dialog does not reach the fragment's onCancel, so it is reported
            // here.
            setOnCancelListener { listener?.onCancelSelected() }
        }.show()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Covers cancelling the fragment's own date or time dialog.
        listener?.onCancelSelected()
    }

    /**
     * Show picker dialog
     * @param fm FragmentManager to show the dialog with
     */
    fun show(fm: FragmentManager) {
        // Shown under the fragment tag "datePicker".
        super.show(fm, "datePicker")
    }

    companion object {
        private const val PARAM_MODE = "PARAM_MODE"
        private const val PARAM_DATE = "PARAM_DATE"
        private const val PARAM_FROM_TODAY = "PARAM_FROM_TODAY"

        /**
         * @param date the date shown first; null shows today
         * @param fromToday when true, days before today cannot be picked
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance(mode: DateTimeUtils.DateMode, date: Date?, fromToday: Boolean = false): DatePickerFragment =
            DatePickerFragment().apply {
                arguments = Bundle().apply {
                    putString(PARAM_MODE, mode.name)
                    // A null date becomes the time at which getInstance runs, not the time the
                    // dialog opens.
                    putLong(PARAM_DATE, (date ?: Date()).time)
                    putBoolean(PARAM_FROM_TODAY, fromToday)
                }
            }
    }
}
