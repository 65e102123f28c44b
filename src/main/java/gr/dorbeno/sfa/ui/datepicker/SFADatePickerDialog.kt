/*
 * Shows a calendar date picker inside an AlertDialog hosted by a DialogFragment, with every option
 * carried in the fragment's arguments Bundle, which Builder fills through newInstance.
 * onCreateDialog reads those arguments, inflates and initialises the calendar, and wires the
 * buttons once the dialog is shown. Each button press, cancel or dismiss goes through act, which
 * adds the selected dates to the payload and reports to the hosting activity if it implements
 * DialogFinishedListener. A button press dismisses the dialog only when that listener returns
 * true; the calendar field is set in onCreateDialog and must exist before act runs.
 */
package gr.dorbeno.sfa.ui.datepicker

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.squareup.timessquare.CalendarPickerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import android.view.inputmethod.InputMethodManager
import java.util.Date
import java.util.Locale

class SFADatePickerDialog : DialogFragment() {
    /**
     * Reads -1 when no ID argument was stored.
     */
    private val dialogId: Int
        get() = requireArguments().getInt(ID, -1)
    private val payload: Bundle?
        get() = requireArguments().getBundle(DATA)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = requireArguments().getString(TITLE, "")
        val positive = requireArguments().getString(POSITIVE, null)
        val negative = requireArguments().getString(NEGATIVE, null)
        val neutral = requireArguments().getString(NEUTRAL, null)
        val cancelable = requireArguments().getBoolean(CANCELABLE, true)
        // FROM defaults to epoch 0 and TO to Long.MAX_VALUE, the same defaults Builder uses.
        val from: Date = Date(requireArguments().getLong(FROM, 0))
        val to: Date = Date(requireArguments().getLong(TO, Long.MAX_VALUE))

        // The containsKey check is what separates "no selection" from a stored value, because
        // newInstance writes SELECTED only for a non-null date.
        val selected =
            if (requireArguments().containsKey(SELECTED)) Date(requireArguments().getLong(SELECTED))
            else null
        val range = requireArguments().getBoolean(RANGE, false)

        calendar = LayoutInflater.from(context).inflate(R.layout.dialog_date_picker, null, false) as CalendarPickerView
        calendar.init(from, to, Locale.getDefault())
            .run {
                // A selected date of epoch 0 is treated the same as no selection.
                if (null != selected && selected != Date(0)) withSelectedDate(selected)
                if (range) inMode(CalendarPickerView.SelectionMode.RANGE)
            }

        // 0: dialog closed without pressing a button
        val builder = AlertDialog.Builder(requireActivity())
                .setView(calendar)
                .setCancelable(cancelable)
                .setOnDismissListener { act(DialogFinishedListener.BUTTON_CANCELED) }
                .setOnCancelListener { act(DialogFinishedListener.BUTTON_CANCELED) }
        // DialogFragment applies its own cancelable flag to the dialog, so it is set here as well
        // as on the builder.
        isCancelable = cancelable

        if (!title.isNullOrBlank()) builder.setTitle(title)
        // For each button, null means no button and a blank label means a default label, e.g.
        // setButtons(true, null, null) stores "" for positive and shows "OK".
        if (null != positive) {
            if (!positive.isBlank()) builder.setPositiveButton(positive, null)
            else builder.setPositiveButton("OK", null)
        }
        if (null != negative) {
            if (!negative.isBlank()) builder.setNegativeButton(negative, null)
            else builder.setNegativeButton(Localization.translate("Ακύρωση"), null)
        }
        if (null != neutral) {
            if (!neutral.isBlank()) builder.setNeutralButton(neutral, null)
            else builder.setNeutralButton(Localization.translate("Αγνόησε"), null)
        }

        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(cancelable)

        // The builder registers buttons with null listeners and they are replaced only after show,
        // so a click calls act instead of closing the dialog on its own; act then decides whether
        // to dismiss.
        alertDialog.setOnShowListener {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { act(DialogInterface.BUTTON_POSITIVE) }
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener { act(DialogInterface.BUTTON_NEUTRAL) }
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener { act(DialogInterface.BUTTON_NEGATIVE) }
        }

        // With no title, the title area is removed from the window.
        if (title.isNullOrBlank()) alertDialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)

        return alertDialog
    }

    /**
     * A cancel from back press or an outside touch is reported as BUTTON_CANCELED.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        act(DialogFinishedListener.BUTTON_CANCELED)
    }

    private lateinit var calendar: CalendarPickerView

    /**
     * For a range of three picked days, START_DATE holds the first day and END_DATE the last; for
     * a single day only START_DATE is written. The keyboard is hidden before dismiss so it does
     * not stay open after the dialog closes.
     */
    private fun act(button: Int) {
        val data = payload ?: Bundle()
        val selectedDates = calendar.selectedDates
        if(selectedDates.isNotEmpty())
            data.putLong(START_DATE, selectedDates.first().time)
        if(selectedDates.size > 1)
            data.putLong(END_DATE, selectedDates.last().time)
        if ((activity as? DialogFinishedListener)?.onDialogFinished(dialog, dialogId, button, data) == true) {
            dialog?.currentFocus?.windowToken?.let {  token ->
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(token, 0)
            }
            dismiss()
        }
    }

    /**
     * Uses the id-based tag, e.g. id 7 gives "DatePickerDialog_7", and returns it so the caller
     * can find the fragment again.
     */
    fun show(fm: FragmentManager):String {
        val tag = getTag(dialogId)
        show(fm, tag)
        return tag
    }

    fun show(activity: AppCompatActivity): String = show(activity.supportFragmentManager)

    /**
     * Collects options with chained setters; build passes them to newInstance, which stores them
     * as arguments.
     */
    class Builder(private val id:Int) {
        private var title: String? = null
        private var positive: String? = null
        private var negative: String? = null
        private var neutral: String? = null
        private var cancelable : Boolean = true
        private var payload: Bundle? = null
        private var from: Long = 0
        private var to: Long = Long.MAX_VALUE
        private var range: Boolean = false
        private var selected: Date? = null
        fun getId() = id

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        // This overload can only switch a button on with its default label; false or null leaves
        // the earlier value as it was.
        fun setButtons(positive: Boolean?, negative: Boolean?, neutral: Boolean?): Builder {
            if (true == positive) this.positive = ""
            if (true == negative) this.negative = ""
            if (true == neutral) this.neutral = ""
            return this
        }

        // This overload replaces all three labels, so an argument left null removes that button.
        fun setButtons(positive: String? = null, negative: String? = null, neutral: String? = null): Builder {
            this.positive = positive
            this.negative = negative
            this.neutral = neutral
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setData(data: Bundle): Builder {
            payload = data
            return this
        }

        fun setFromTo(from: Date, to: Date): Builder {
            this.from = from.time
            this.to = to.time
            return this
        }

        fun setRangeSelect(allow: Boolean): Builder {
            range = allow
            return this
        }

        fun setSelected(date: Date): Builder {
            selected = date
            return this
        }

        // newInstance takes neutral before negative, so the arguments are passed in that order.
        fun build(): SFADatePickerDialog = SFADatePickerDialog.newInstance(id, title, positive, neutral, negative, cancelable, payload, from, to, range, selected)
        fun show(fm: FragmentManager): String = build().show(fm)
    }

    companion object {
        private const val TAG = "DatePickerDialog"
        private const val ID = "${TAG}_ID"
        private const val DATA = "$TAG.DATA"
        private const val POSITIVE = "${TAG}_POSITIVE"
        private const val NEGATIVE = "${TAG}_NEGATIVE"
        private const val NEUTRAL = "${TAG}_NEUTRAL"
        private const val TITLE = "${TAG}_TITLE "
        private const val CANCELABLE = "$TAG.CANCELABLE"
        private const val FROM = "$TAG.FROM"
        private const val TO = "$TAG.TO"
        private const val RANGE = "$TAG.RANGE"
        private const val SELECTED = "$TAG.SELECTED"

        /**
         * Public keys for the result Bundle passed to onDialogFinished; the values are epoch
         * milliseconds.
         */
        const val START_DATE = "${TAG}_START_DATE"
        const val END_DATE = "${TAG}_END_DATE"

        /**
         * Each dialog id gets its own fragment tag.
         */
        fun getTag(id: Int): String = "${TAG}_$id"

        /**
         * A null title is stored as "", and the payload is stored only when present, so payload
         * reads null otherwise and act starts from a new Bundle.
         */
        private fun newInstance(id: Int, title: String?, positive: String?, neutral: String?, negative: String?,
                                cancelable: Boolean, data: Bundle?, from: Long, to: Long, range: Boolean, selectedDate: Date?): SFADatePickerDialog {
            val args = Bundle()
            args.putString(POSITIVE, positive)
            args.putString(NEGATIVE, negative)
            args.putString(NEUTRAL, neutral)
            args.putString(TITLE, title ?: "")
            args.putInt(ID, id)
            args.putBoolean(CANCELABLE, cancelable)
            args.putLong(FROM, from)
            args.putLong(TO, to)
            args.putBoolean(RANGE, range)
            selectedDate?.let { args.putLong(SELECTED, it.time) }
            if (null != data) args.putBundle(DATA, data)
            val dialog = SFADatePickerDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
