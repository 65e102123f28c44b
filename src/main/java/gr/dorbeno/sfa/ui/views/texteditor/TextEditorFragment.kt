/*
 * Shows a dialog with a single text field and reports the edited string to a TextEditedListener.
 * getInstance stores the text, title, limits and read-only/enabled flags in the arguments Bundle.
 * onCreateDialog copies them out through setup and configures the field. onStart then takes over
 * the OK button, and OK and the keyboard Done action both go through onTextValueSelected, which
 * can reject blank input and reports an edit at most once. The listener is a plain field, not part
 * of the arguments, so it must be set again after the fragment is recreated.
 */
package gr.dorbeno.sfa.ui.views.texteditor

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.base.BaseActivity

class TextEditorFragment : DialogFragment() {
    interface TextEditedListener {
        fun onTextEdited(newText: String)

        fun onTextCancel()
    }

    var mListener: TextEditedListener? = null
    /**
     * When non-null, blank or whitespace-only input shows this message and keeps the dialog open
     * instead of reporting the text.
     */
    private var mEmptyValueMessage: String? = null

    // input parameters
    private var mTitle: String? = null
    private var mText: String? = null
    /**
     * Only applied when initial text is also present.
     */
    private var mInputType: Int? = null
    /**
     * 0 or less means no length filter.
     */
    private var mMaxLength = 0
    /**
     * Values above 1 give a scrolling multi-line field; 0 or 1 give a single line.
     */
    private var mMaxLines = 0
    /**
     * Kept as strings and compared case-insensitively; readOnly "true" or enabled "false" makes
     * both the field and the OK button inert.
     */
    private var readOnly: String? = "false"
    private var enabled: String? = "true"

    // dialog content
    lateinit var mEditText: EditText

    /**
     * Set before the first onTextEdited call, so a double tap on OK or Done cannot report the text
     * twice.
     */
    var fired = false

    fun setOnTextEditedListener(listener: TextEditedListener): TextEditorFragment {
        mListener = listener
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Must run first, because every branch below reads the fields it copies out of the
        // arguments.
        setup()
        @SuppressLint("InflateParams") val dialogContent = View.inflate(context, R.layout.view_text_editor, null)
        mEditText = dialogContent.findViewById(R.id.text_editor_edit_text)

        // Set length filter
        if (mMaxLength > 0) {
            mEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(mMaxLength))
        }
        // With mMaxLines 4, the field starts at one line, grows to four and scrolls after that;
        // the no-enter-action flag stops Enter from acting as Done.
        if (mMaxLines > 1) {
            mEditText.isSingleLine = false
            mEditText.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            mEditText.setLines(1)
            mEditText.maxLines = mMaxLines
            mEditText.isVerticalScrollBarEnabled = true
            mEditText.movementMethod = ScrollingMovementMethod.getInstance()
            mEditText.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        } else {
            mEditText.isSingleLine = true
            mEditText.setLines(1)
            mEditText.maxLines = 1
        }

        // Set text if specified
        mText?.let {
            mEditText.setText(it)
            mInputType?.let {
                mEditText.setRawInputType(it)
            }
        }
        // Puts the cursor after the last character in single-line fields; multi-line fields keep
        // the default position.
        if (mMaxLines <= 1) {
            mEditText.setSelection(mEditText.getText().length)
        }

        // Create the dialog
        val builder = AlertDialog.Builder(requireContext())
        mTitle?.let { builder.setTitle(it) }
        builder.setView(dialogContent)
        // A listener given here would dismiss the dialog on every click. The click listener that
        // onStart sets directly on the button bypasses that, so blank input can keep the dialog
        // open.
        builder.setPositiveButton("OK", null)
        builder.setNegativeButton("Cancel") { dialog, which -> mListener?.onTextCancel() }
        val dialog = builder.create()
        // Returning true consumes every editor action, but only Done submits the text.
        mEditText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onTextValueSelected()
            }
            true
        })
        // Turning off focus and clicks blocks typing and the long-press menu, while the text stays
        // visible.
        if (readOnly.equals("true", ignoreCase = true) || enabled.equals("false", ignoreCase = true)) {
            mEditText.isFocusable = false
            mEditText.isFocusableInTouchMode = false
            mEditText.isClickable = false
            mEditText.isLongClickable = false
        }
        return dialog
    }

    /**
     * Trims characters up to space only for the empty check, so "  " counts as empty, but the
     * reported value keeps its spaces. With no listener set, nothing happens and the dialog stays
     * open.
     */
    private fun onTextValueSelected() {
        val value = mEditText.text.toString()
        if (TextUtils.isEmpty(value.trim { it <= ' ' }) && mEmptyValueMessage != null) {
            BaseActivity.ShowMessage(mEmptyValueMessage!!)
        } else if (mListener != null && !fired) {
            fired = true
            mListener!!.onTextEdited(value)
            dismiss()
        }
    }

    /**
     * Only keys present in the Bundle overwrite fields, so a missing key keeps the default
     * declared above.
     */
    private fun setup() {
        if (arguments != null) {
            with(arguments!!) {
                if (containsKey(PARAM_TEXT_TS)) {
                    mText = getString(PARAM_TEXT_TS)
                }
                if (containsKey(PARAM_TITLE_TS)) {
                    mTitle = getString(PARAM_TITLE_TS)
                }
                if (containsKey(PARAM_INPUT_TYPE)) {
                    mInputType = getInt(PARAM_INPUT_TYPE)
                }
                if (containsKey(PARAM_MAX_LENGTH)) {
                    mMaxLength = getInt(PARAM_MAX_LENGTH)
                }
                if (containsKey(PARAM_MAX_LINES)) {
                    mMaxLines = getInt(PARAM_MAX_LINES)
                }
                if (containsKey(PARAM_READONLY)) {
                    readOnly = getString(PARAM_READONLY)
                }
                if (containsKey(PARAM_ENABLED)) {
                    enabled = getString(PARAM_ENABLED)
                }
            }
        }
    }

    fun setEmptyValueMessage(emptyValue: String?): TextEditorFragment {
        mEmptyValueMessage = emptyValue
        return this
    }

    override fun onStart() {
        super.onStart()
        // super.onStart shows the dialog, so its buttons exist only from this point on.
        val dialog = dialog as AlertDialog?
        val positiveButton = dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
        // A disabled OK keeps the builder's handler but cannot be pressed.
        if (readOnly.equals("true", ignoreCase = true) || enabled.equals("false", ignoreCase = true)) {
            positiveButton.isEnabled = false
            positiveButton.isClickable = false
        } else if (positiveButton != null) {
            positiveButton.setOnClickListener { v -> onTextValueSelected() }
        }
    }

    fun show(fragmentManager: FragmentManager?) {
        // Fails with an exception if the manager is null.
        show(fragmentManager!!, "textPicker")
    }

    /**
     * Runs when the dialog is cancelled, for example by the back key; the Cancel button reports
     * through its own handler in onCreateDialog.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (mListener != null) {
            mListener!!.onTextCancel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes the dialog whenever the host pauses, so it does not reappear on return; no cancel
        // callback is reported for this.
        dismiss()
    }

    companion object {
        private const val PARAM_TEXT_TS = "PARAM_TEXT_TS"
        private const val PARAM_TITLE_TS = "PARAM_TITLE_TS"
        private const val PARAM_INPUT_TYPE = "PARAM_INPUT_TYPE"
        private const val PARAM_MAX_LENGTH = "PARAM_MAX_LENGTH"
        private const val PARAM_MAX_LINES = "PARAM_MAX_LINES"
        private const val PARAM_READONLY = "PARAM_READ_ONLY"
        private const val PARAM_ENABLED = "PARAM_ENABLED"

        /**
         * Displays a text dialog with the given text and title
         *
         * @param value
         * the initial text
         * @param title
         * the dialog title to display
         * @param maxTextLength
         * Set to 0 for no maximum length.
         * @param readOnly
         *  "false" for not showing disabled dialog and "true" to show disable dialog
         * @param enabled, same as readOnly
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance(
                value: String?,
                title: String?,
                maxTextLength: Int,
                maxTextLines: Int,
                readOnly: String = "false",
                enabled: String = "true"): TextEditorFragment = TextEditorFragment().apply {
            // The text key is always stored, even when null, while the title key is stored only
            // when non-null. PARAM_INPUT_TYPE is not stored here, so instances built this way
            // leave mInputType null.
            arguments = Bundle().apply {
                putString(PARAM_TEXT_TS, value)
                if (title != null) {
                    putString(PARAM_TITLE_TS, title)
                }
                putInt(PARAM_MAX_LENGTH, maxTextLength)
                putInt(PARAM_MAX_LINES, maxTextLines)
                putString(PARAM_READONLY, readOnly)
                putString(PARAM_ENABLED, enabled)
            }

        }
    }
}
