/*
 * Shows a dialog for choosing a number, with an edit box and plus and minus buttons, bounded by an
 * optional minimum and maximum. A factory stores the settings in the fragment arguments, and
 * onCreateDialog reads them back, builds the view and wires the buttons. Text flows through a
 * ControlledTextWatcher: the buttons step the value through setValue, and getValue validates it.
 * finished hands a valid value once to the listener or the activity, then dismisses.
 */
package gr.dorbeno.sfa.ui.views.numberpicker

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.textutils.ControlledTextWatcher
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat

import kotlin.jvm.JvmStatic

class NumberPickerFragment : DialogFragment() {
    private var listener: NumberPickedListener? = null
    /**
     * Set once a value has been delivered, so repeated OK or Done presses cannot call the listener
     * twice.
     */
    private var fired: Boolean = false
    private var num: Double? = null
    /**
     * Bounds travel as strings in the arguments and are parsed here, so comparisons use BigDecimal
     * rather than Double.
     */
    private var min: BigDecimal? = null
    private var max: BigDecimal? = null
    private var title: String? = null
    private var numberFormat: NumberFormat = DecimalFormat("##.#")
    private lateinit var watcher: ControlledTextWatcher
    private var decimals = 0
    private var minInclusive: Boolean = false
    private var maxInclusive: Boolean = true
    internal var enabled: Boolean = true
    internal var readOnly = false
    /**
     * Assigned only when the dialog is shown, so updateOkButton does nothing before then.
     */
    internal var ok: Button? = null
    private val translator: Translator by lazy(NumberPickerFragmentTranslatorClosure2)

    interface NumberPickedListener {
        fun onNumberPicked(number: Double)
    }

    /**
     * Set listener for picked numbers
     * @param listener to listen for picked numbers
     * @return instance of current fragment
     */
    fun setOnNumberPickedListener(listener: NumberPickedListener?): NumberPickerFragment {
        this.listener = listener
        return this
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @SuppressLint("InflateParams")
        val dialogContent = View.inflate(context, R.layout.view_number_picker, null)
        val edit = dialogContent.findViewById<EditText>(R.id.number_picker_edit_text)
        val plus = dialogContent.findViewById<View>(R.id.number_picker_plus_button)
        val minus = dialogContent.findViewById<View>(R.id.number_picker_minus_button)

        // A missing number key leaves num null instead of taking the Bundle's default of 0.0.
        num = arguments?.let { if (it.containsKey(PARAM_NUMBER)) it.getDouble(PARAM_NUMBER) else null }
        min = arguments?.getString(PARAM_MIN)?.toBigDecimalOrNull()
        minInclusive = arguments?.getBoolean(PARAM_MIN_INCLUSIVE) ?: false
        max = arguments?.getString(PARAM_MAX)?.toBigDecimalOrNull()
        maxInclusive = arguments?.getBoolean(PARAM_MAX_INCLUSIVE) ?: true
        title = arguments?.getString(PARAM_TITLE)
        decimals = arguments?.getInt(PARAM_DECIMALS, 0) ?: 0
        enabled = arguments?.getBoolean(PARAM_ENABLED, true) ?: true
        readOnly = arguments?.getBoolean(PARAM_READONLY, false) ?: false
        // Builds the format from the decimal count, e.g. decimals = 2 gives "##.##" and decimals =
        // 0 gives "##", which rounds away every fraction.
        val pattern = StringBuilder("##")
        if (decimals > 0) {
            pattern.append(".")
            pattern.append("#".repeat(decimals))
        }

        numberFormat = DecimalFormat(pattern.toString())

        if (readOnly || !enabled) {
            // Both buttons are turned off for a readOnly or disabled picker.
            plus.isEnabled = false
            minus.isEnabled = false
        }
        plus.setOnClickListener { plusClicked() }
        minus.setOnClickListener { minusClicked() }
        edit?.filters = arrayOf(DecimalInputFilter(decimals))
        watcher = ControlledTextWatcher(edit, afterChange = { _, fromUser -> textChanged(fromUser) })
        // The comma is swapped for a dot because DecimalFormat uses the locale separator, while
        // BigDecimal parsing below accepts only a dot.
        watcher.text = numberFormat.format(num).replace(',', '.')
        edit.setSelection(watcher.text?.length ?: 0)
        // Done confirms like OK, and every other editor action is also consumed by returning true.
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finished(true)
                true
            } else
                true
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        title?.let {
            builder.setTitle(it)
        }
        builder.setView(dialogContent)
        // Null click listeners here are replaced in the show listener, because AlertDialog's own
        // button handling would dismiss even when the value is invalid.
        builder.setPositiveButton(translator.translate("OK"), null)
        builder.setNegativeButton(translator.translate("Ακύρωση"), null)

        val dialog = builder.create()

        dialog.setOnShowListener {
            // The buttons exist only after the dialog is shown, which is why this wiring waits for
            // the show listener.
            ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            if (!readOnly && enabled) {
                ok?.setOnClickListener { finished(true) }
            } else {
                ok?.isEnabled = false
                ok?.isClickable = false
            }

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { finished(false) }
        }
        if (readOnly || !enabled) {
            edit.isFocusable = false
            edit.isFocusableInTouchMode = false
            edit.isClickable = false
            edit.isLongClickable = false
        }
        return dialog

    }

    private fun minusClicked() {
        val text = watcher.text
        if (text != null) {
            try {
                // The current text is rounded to the allowed decimals before stepping, e.g. "2.5"
                // with decimals = 0 becomes 3 and minus gives 2.
                val current = BigDecimal(text.replace(',', '.')).setScale(decimals, BigDecimal.ROUND_HALF_UP)
                setValue(current.subtract(BigDecimal.ONE))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun textChanged(fromUser: Boolean) {
        // Text set by code is skipped here, since setValue updates the OK button itself.
        if (!fromUser) return
        updateOkButton()
    }

    private fun updateOkButton() {
        // getValue signals an out-of-range value with IllegalArgumentException, and unparsable or
        // empty text raises NumberFormatException, a subclass, so both disable OK.
        try {
            getValue()
            ok?.isEnabled = true
        } catch (e: IllegalArgumentException) {
            ok?.isEnabled = false
        }
    }

    private fun plusClicked() {
        val text = watcher.text
        if (text != null) {
            try {
                val current = BigDecimal(text.replace(',', '.')).setScale(decimals, BigDecimal.ROUND_HALF_UP)
                // Same rounding as minus, e.g. "2.5" with decimals = 0 becomes 3 and plus gives 4.
                setValue(current.add(BigDecimal.ONE))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * A step that would cross a bound is dropped without notice, leaving the text unchanged, e.g.
     * with min 0 exclusive, minus from 1 is ignored.
     */
    private fun setValue(n: BigDecimal) {
        // The cursor position is saved so that replacing the text does not move it.
        val selection = watcher.selection
        min?.let {
            if (minInclusive && n < it) return
            else if (!minInclusive && n <= it) return
        }
        max?.let {
            if (maxInclusive && n > it) return
            else if (!maxInclusive && n >= it) return
        }
        watcher.text = numberFormat.format(n).replace(',', '.')
        watcher.selection = selection
        updateOkButton()
    }

    private fun getValue(): Double {
        // Null text counts as "0", which still fails an exclusive minimum of 0.
        val text = (watcher.text ?: "0").replace(',', '.')
        // Bounds are checked against the rounded value, e.g. with decimals = 0 the text "0.4"
        // becomes 0 and fails an exclusive minimum of 0.
        val n = BigDecimal(text).setScale(decimals, BigDecimal.ROUND_HALF_UP)
        max?.let {
            require(
                !((maxInclusive && n > it)
                        || (!maxInclusive && n >= it))
            )
        }
        min?.let {
            require(
                !((minInclusive && n < it)
                        || (!minInclusive && n <= it))
            )
        }

        // The result passes through the display format again, so decimals = 1 and "2.35" give 2.4
        // rather than the raw double.
        val formatted = numberFormat.format(n.toDouble()).replace(',', '.')
        return formatted.toDoubleOrNull()
            ?: throw IllegalArgumentException("Invalid value $formatted")
    }

    internal fun finished(confirmed: Boolean) {
        // A listener set on the fragment takes precedence, and the host activity is used only when
        // none is set and it implements NumberPickedListener.
        if (listener != null && !fired && confirmed) {
            try {
                val n: Double = getValue()

                // The flag is set before the callback, so a re-entrant call from the listener
                // cannot fire twice.
                fired = true
                listener?.onNumberPicked(n)
                dismiss()

            } catch (e: IllegalArgumentException) {
                // Any IllegalArgumentException from getValue, including bad text, shows this same
                // message, and the dialog stays open.
                Toast.makeText(
                    context,
                    translator.translate("Δεν μπορείτε να επιλέξετε αρνητικό η μηδενικό αριθμό"),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (activity is NumberPickedListener && !fired && confirmed) {
            try {
                val n: Double = getValue()

                fired = true
                (activity as? NumberPickedListener)?.onNumberPicked(n)
                dismiss()

            } catch (e: IllegalArgumentException) {
                Toast.makeText(
                    context,
                    translator.translate("Δεν μπορείτε να επιλέξετε αρνητικό η μηδενικό αριθμό"),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (!confirmed) {
            // Cancel closes without any callback. A confirmed press with no listener and no
            // listening activity does nothing.
            dismiss()
        }
    }


    /**
     * Show picker dialog
     * @param fm FragmentManager to show the dialog with
     */
    fun show(fm: FragmentManager) {
        super.show(fm, "numberPicker")
    }

    override fun onPause() {
        super.onPause()
        // The picker closes whenever the fragment pauses, so it never returns after the app goes
        // to the background.
        dismiss()
    }

    override fun dismiss() {
        // The watcher is detached before the fragment is torn down.
        watcher.detach()
        super.dismiss()
    }

    companion object {
        private const val PARAM_NUMBER = "PARAM_NUMBER_TS"
        private const val PARAM_MIN = "PARAM_MIN"
        private const val PARAM_MIN_INCLUSIVE = "PARAM_MIN_INCLUSIVE"
        private const val PARAM_MAX = "PARAM_MAX"
        private const val PARAM_MAX_INCLUSIVE = "PARAM_MAX_INCLUSIVE"
        private const val PARAM_TITLE = "PARAM_TITLE_TS"
        private const val PARAM_ENABLED = "PARAM_ENABLED"
        private const val PARAM_READONLY = "PARAM_READONLY"
        private const val PARAM_DECIMALS = "PARAM_DECIMALS"

        /**
         * Create a new instance of NumberPickerFragment
         * @param number Original Number
         * @param title Title Text
         * @return New instance of NumberPickerFragment
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance(
            number: Double,
            title: String?,
            numOfDecimals: Int = 0,
            allowZeroOrNegative: Boolean = false,
            readOnly: Boolean = false,
            enabled: Boolean = true
        ): NumberPickerFragment {
            // Without allowZeroOrNegative the minimum becomes 0.0, which is exclusive by default,
            // so zero and negatives are rejected. Passing null removes the lower bound.
            val minValue = if (allowZeroOrNegative) null else 0.0
            return getInstance(
                number, title, numOfDecimals,
                minValue, max = null, readOnly = readOnly, enabled = enabled
            )
        }

        /**
         * The full factory, with separate inclusive flags for the minimum (exclusive by default)
         * and the maximum (inclusive by default).
         */
        @JvmStatic
        fun getInstance(
            number: Double,
            title: String?,
            numberOfDecimals: Int = 0,
            min: Double? = 0.0,
            minInclusive: Boolean = false,
            max: Double? = null,
            maxInclusive: Boolean = true,
            readOnly: Boolean = false,
            enabled: Boolean = true
        ): NumberPickerFragment {
            val fragment = NumberPickerFragment()

            // Supply the picker parameters as arguments.
            val args = Bundle().apply {
                putDouble(PARAM_NUMBER, number)
                putInt(PARAM_DECIMALS, numberOfDecimals)
                // A null bound is stored as a null string, which onCreateDialog reads back as no
                // bound.
                putString(PARAM_MIN, min?.toString())
                putBoolean(PARAM_MIN_INCLUSIVE, minInclusive)
                putString(PARAM_MAX, max?.toString())
                putBoolean(PARAM_MAX_INCLUSIVE, maxInclusive)
                putBoolean(PARAM_ENABLED, enabled)
                putBoolean(PARAM_READONLY, readOnly)
                // The title is put only when present, and a missing key reads back as null, giving
                // a dialog without a title.
                title?.let { putString(PARAM_TITLE, it) }
            }

            fragment.arguments = args

            return fragment
        }
    }
}
