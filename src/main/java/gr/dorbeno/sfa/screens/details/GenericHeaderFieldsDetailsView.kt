/*
 * Shows the eight generic header fields of one CursorRow (two string, two float, two date and two
 * boolean columns) as an editable table inside an AlertDialog, and writes every edit straight back
 * into that same row. The companion factory sets the row, the read-only flag and the dialog id
 * before the fragment is shown, and onCreateDialog then builds the dialog and fills the table
 * through updateScreen and createRow. Text fields push changes through FieldTextWatcher, and
 * checkboxes and the date picker use separate listener objects. When dialogFinished runs with a
 * positive dialog id, it can null all eight columns, then reports their values to the hosting
 * activity as a Bundle and dismisses.
 */
package gr.dorbeno.sfa.screens.details

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter

import java.util.Calendar
import java.util.Locale

/**
 * The row is kept only in fields, not in fragment arguments, so the fragment relies on instance
 * retention to keep it.
 */
class GenericHeaderFieldsDetailsView : DialogFragment() {

    /**
     * Assigned in onCreateDialog; dialogFinished dismisses it, so calling that method before the
     * dialog is created throws.
     */
    internal lateinit var dialog: AlertDialog

    private lateinit var previous : MaterialButton
    private lateinit var next : MaterialButton
    private lateinit var first : MaterialButton
    private lateinit var last : MaterialButton
    private lateinit var description : TextView

    /**
     * A value above zero hides the navigation controls and makes dialogFinished report results;
     * zero or less just dismisses.
     */
    internal var dialogId : Int = 0

    private lateinit var table: TableLayout
    /**
     * When true, the clear button is left out and every field view is disabled.
     */
    internal var readOnly = false
    /**
     * Shared with every field listener, so edits change this row in place rather than a copy held
     * by the fragment.
     */
    internal lateinit var data: CursorRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the same instance across configuration changes, which preserves the data, readOnly
        // and dialogId fields set by newInstance.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        getDialog()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return super.onCreateView(inflater, container, savedInstanceState)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.extra_fields_view, null)

        table = view.findViewById(R.id.table)
        next = view.findViewById(R.id.button_forward)
        previous = view.findViewById(R.id.button_back)
        first = view.findViewById(R.id.button_moveFirst)
        last = view.findViewById(R.id.button_moveLast)
        description = view.findViewById(R.id.line_description)

        with(AlertDialog.Builder(requireContext())) {
            setView(view)
            setPositiveButton(R.string.ok, null)
            // Clearing is offered only in editable mode, because a negative result wipes all eight
            // columns in dialogFinished.
            if (!readOnly)
                setNegativeButton(R.string.clear, null)

            dialog = create()
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            dialog.setOnShowListener(GenericHeaderFieldsDetailsViewOnCreateDialogClosure(this@GenericHeaderFieldsDetailsView))
        }

        // Reads data, so newInstance must have set it before the dialog is created, or the
        // lateinit access throws.
        updateScreen()
        visibleNavButtons()

        return dialog
    }

    /**
     * Each of the eight key lookups throws if no key contains that field name, so the row must
     * hold all eight columns. With buttonPositive false, the columns are first set to null, so the
     * activity receives a bundle of nulls. Values are read back with getString, so floats, dates
     * and booleans travel as their stored text.
     */
    fun dialogFinished(buttonPositive: Boolean) {
        if (dialogId > 0){
            val stringField1Key = data.data.keys.first{it.contains("StringField1")}
            val stringField2Key = data.data.keys.first{it.contains("StringField2")}
            val floatField1Key = data.data.keys.first{it.contains("FloatField1")}
            val floatField2Key = data.data.keys.first{it.contains("FloatField2")}
            val dateField1Key = data.data.keys.first{it.contains("DateField1")}
            val dateField2Key = data.data.keys.first{it.contains("DateField2")}
            val booleanField1Key = data.data.keys.first{it.contains("BooleanField1")}
            val booleanField2Key = data.data.keys.first{it.contains("BooleanField2")}

            if (!buttonPositive){
                data.put(stringField1Key, null)
                data.put(stringField2Key, null)
                data.put(floatField1Key, null)
                data.put(floatField2Key, null)
                data.put(dateField1Key, null)
                data.put(dateField2Key, null)
                data.put(booleanField1Key, null)
                data.put(booleanField2Key, null)
            }

            // Keys are the full column names found above, e.g. "H.FloatField1" if the row uses a
            // prefix, so the receiver must look them up under those same names.
            val args = bundleOf(
                stringField1Key to data.getString(stringField1Key),
                stringField2Key to data.getString(stringField2Key),
                floatField1Key to data.getString(floatField1Key),
                floatField2Key to data.getString(floatField2Key),
                dateField1Key to data.getString(dateField1Key),
                dateField2Key to data.getString(dateField2Key),
                booleanField1Key to data.getString(booleanField1Key),
                booleanField2Key to data.getString(booleanField2Key)
            )
            (activity as? DialogFinishedListener)?.onDialogFinished(dialog, dialogId, DialogFinishedListener.BUTTON_POSITIVE, args)
        }

        // Dismisses even when dialogId is zero or less and nothing was reported.
        this.dialog.dismiss()
    }

    /**
     * Only ever hides the controls; with dialogId at zero or less they keep whatever visibility
     * the layout gives them.
     */
    private fun visibleNavButtons() {
        if (dialogId > 0){
            previous.visibility = View.GONE
            next.visibility = View.GONE
            first.visibility = View.GONE
            last.visibility = View.GONE
            description.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the table from scratch, so calling it again does not duplicate rows.
     */
    private fun updateScreen() {
        val currentData = data

        table.removeAllViews()
        description.text = ""

        val columnToShow = mutableListOf<String>()
        val columns = listOf("StringField1","StringField2", "FloatField1", "FloatField2", "DateField1", "DateField2", "BooleanField1","BooleanField2")
        columns.forEach {
            // Takes the first key containing each name; an empty match list makes column[0] throw,
            // and the fixed list keeps the rows in string, float, date, boolean order.
            val column = currentData.data.keys.filter { key -> key.contains(it) }
            columnToShow.add(column[0])
        }

        columnToShow.forEach {
            val row = createRow(it, currentData)
            if (row != null) {
                row.tag = it
                table.addView(row)
            }
        }
    }

    /**
     * Returns null for a column whose type part is not one of the four known ones, and
     * updateScreen then skips it.
     */
    private fun createRow(rowIdentifier: String, rowData: CursorRow): TableRow? {
        val tableRow = TableRow(activity as Context)
        tableRow.layoutParams = TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT)
        val value = rowData.getString(rowIdentifier)

        val rowName = TextView(requireContext())
        rowName.setTypeface(null, Typeface.BOLD)
        rowName.text = ""
        tableRow.addView(rowName)

        // Column name without its table prefix, e.g. "StringField1"
        val fieldName = rowIdentifier.substring(if (rowIdentifier.contains('.')) rowIdentifier.indexOf('.') + 1 else 0, rowIdentifier.length)
        // Field type is the lower-cased part before "field", e.g. "string"
        val fieldType = fieldName.lowercase(Locale.ENGLISH).substring(0, fieldName.indexOf("field", ignoreCase = true))

        // For "BooleanField2", indexOf("field") is 7, so the type is "boolean"; the caption comes
        // from a sibling column named with a "Title" suffix, falling back to the bare field name.
        val editView: View = when (fieldType) {
            "string" -> {
                val editText = TextInputEditText(requireContext())
                editText.inputType = InputType.TYPE_CLASS_TEXT
                editText.setText(value ?: "")
                // Caps free text at 100 characters.
                editText.filters = arrayOf(InputFilter.LengthFilter(100))
                editText.addTextChangedListener(FieldTextWatcher(rowIdentifier, rowData))
                TextInputLayout(requireContext()).apply {
                    addView(editText)
                    hint = rowData.getString("${rowIdentifier}Title") ?: fieldName
                }
            }

            "date" -> {
                val editText = TextInputEditText(requireContext())
                editText.inputType = InputType.TYPE_CLASS_DATETIME
                editText.setText(value ?: "")
                editText.addTextChangedListener(FieldTextWatcher(rowIdentifier, rowData))
                // Consuming ACTION_DOWN keeps the field from handling the press itself, and the
                // picker opens on ACTION_UP; any other action is passed on.
                editText.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        when (event?.action) {
                            MotionEvent.ACTION_DOWN -> {
                                return true
                            }

                            MotionEvent.ACTION_UP -> {
                                showDateDialog(editText)
                                return true
                            }
                        }
                        return false
                    }

                })
                TextInputLayout(requireContext()).apply {
                    addView(editText)
                    hint = rowData.getString("${rowIdentifier}Title") ?: fieldName
                }
            }

            "float" -> {
                val editText = TextInputEditText(requireContext())
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                editText.setText(value ?: "")
                // Decimal places come from a sibling column with a "Decs" suffix; a missing or
                // non-numeric value gives 2, and the whole entry is capped at 10 characters.
                val precision = rowData.getString("${rowIdentifier}Decs")?.toIntOrNull() ?: 2
                editText.filters = arrayOf(DecimalInputFilter(precision), InputFilter.LengthFilter(10))
                editText.addTextChangedListener(FieldTextWatcher(rowIdentifier, rowData))
                TextInputLayout(requireContext()).apply {
                    addView(editText)
                    hint = rowData.getString("${rowIdentifier}Title") ?: fieldName
                }
            }

            "boolean" -> {
                val checkbox = CheckBox(requireContext())
                // Only the exact text "1" counts as checked, so null, "0" or "true" all start
                // unchecked.
                checkbox.isChecked = value == "1"
                checkbox.text = rowData.getString("${rowIdentifier}Title") ?: fieldName
                checkbox.setTypeface(null, Typeface.BOLD)
                checkbox.setOnCheckedChangeListener(GenericHeaderFieldsDetailsViewCreateRowFieldClosure(rowData, rowIdentifier))
                checkbox

            }

            else -> return null
        }
        // All three flags are cleared together so read-only views ignore typing, focus and clicks,
        // including the date picker touch path.
        editView.isEnabled = !readOnly
        editView.isFocusable = !readOnly
        editView.isClickable = !readOnly
        // The column name is used as the tag on both the view and its row, so either can be
        // matched back to its column.
        editView.tag = rowIdentifier
        tableRow.addView(editView)
        return tableRow
    }

    /**
     * Starts the picker on the current date; Calendar.MONTH is zero-based, which is what
     * DatePickerDialog expects.
     */
    private fun showDateDialog(editText: TextInputEditText) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(requireContext(), GenericHeaderFieldsDetailsViewShowDateDialogDpdClosure(editText), year, month, day).show()
    }

    /**
     * Writes the field text into the given column after every change, so the row always matches
     * the screen without any separate save step.
     */
    private inner class FieldTextWatcher(private val column: String, private val data: CursorRow) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {

            val value = editable?.toString()
            // Empty or whitespace-only text, e.g. "  ", is stored as null rather than as the raw
            // spaces; any other text is stored exactly as typed.
            if (value.isNullOrBlank()){
                data.put(column, null)
                return
            }

            data.put(column, value)
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(data: CursorRow, isReadOnly: Boolean, dialogId: Int): GenericHeaderFieldsDetailsView {
            // Fields are assigned directly on the new instance; the dialog must be shown from this
            // same instance for them to be present.
            return GenericHeaderFieldsDetailsView().apply {
                this.data = data
                this.readOnly = isReadOnly
                this.dialogId = dialogId
            }
        }
    }
}
