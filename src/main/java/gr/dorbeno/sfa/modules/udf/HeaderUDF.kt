package gr.dorbeno.sfa.modules.udf

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter

import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

/**
 * Dialog that shows and edits the user-defined fields of one header record, grouped in tabs like
 * LineUDF. The values come from the data map given to newInstance; a field's title comes from the
 * map's "<field>Title" entry, else from the "<field>Title" column of the titles table row of the
 * domain, else it is the field name; lookup choices come from the lookups table. OK hands every
 * field's value, as a string, to the host's DialogFinishedListener with BUTTON_POSITIVE, keyed by
 * field name ("<tableAlias>.<field>" when an alias is given); cancel reports BUTTON_NEGATIVE
 * without values. Build it through newInstance.
 */
class HeaderUDF : DialogFragment() {

    internal lateinit var dialog: AlertDialog
    internal var readOnly = false

    internal var dialogId = 0
    internal var tableAlias: String? = null
    internal var domain = 0
    internal lateinit var titlesTable: String
    internal lateinit var nameLookups: String
    internal lateinit var keyLookups: String
    internal var data: Map<String, String?> = emptyMap()

    /**
     * The edited value of each field, in FIELDS order.
     */
    private val values = LinkedHashMap<String, String?>()

    private var titles: CursorRow? = null

    private lateinit var table: TableLayout
    private lateinit var tableButtons: TableLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is kept across configuration changes, so the values set by newInstance and
        // the edits survive rotation.
        retainInstance = true
        if (values.isEmpty()) {
            FIELDS.forEach { values[it] = valueOf(it) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        getDialog()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.extra_fields_view, null)
        table = view.findViewById(R.id.table)
        tableButtons = view.findViewById(R.id.table_buttons)

        // A header is a single record, so the line navigation and its description stay hidden.
        listOf<View>(
            view.findViewById<MaterialButton>(R.id.button_forward),
            view.findViewById<MaterialButton>(R.id.button_back),
            view.findViewById<MaterialButton>(R.id.button_moveFirst),
            view.findViewById<MaterialButton>(R.id.button_moveLast),
            view.findViewById<TextView>(R.id.line_description)
        ).forEach { it.visibility = GONE }

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)
        // Null listeners here; HeaderUDFOnCreateDialogClosure sets the real ones once the dialog
        // is shown, so a click does not close the dialog by itself.
        builder.setPositiveButton(Localization.translate("\u039F\u039A"), null)
        builder.setNegativeButton(Localization.translate("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7"), null)

        dialog = builder.create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialog.setOnShowListener(HeaderUDFOnCreateDialogClosure(this))

        titles = loadTitles()
        initTabs()
        createTableWithFields()
        showFields("StringField")

        return dialog
    }

    /**
     * With save the values go to the host with BUTTON_POSITIVE; otherwise the host gets
     * BUTTON_NEGATIVE and no values. The dialog closes either way.
     */
    internal fun dialogFinished(save: Boolean) {
        val listener = activity as? DialogFinishedListener
        if (save) {
            val payload = Bundle()
            values.forEach { (field, value) ->
                payload.putString(tableAlias?.let { "$it.$field" } ?: field, value)
            }
            listener?.onDialogFinished(dialog, dialogId, DialogFinishedListener.BUTTON_POSITIVE, payload)
        } else {
            listener?.onDialogFinished(dialog, dialogId, DialogFinishedListener.BUTTON_NEGATIVE, null)
        }
        dialog.dismiss()
    }

    /**
     * Shows only the rows whose control cell, at index 1 after the label, has a tag equal to
     * selectedFields.
     */
    internal fun showFields(selectedFields: String) {
        for (i in 0 until table.childCount) {
            val v = table.getChildAt(i)
            if (v is TableRow) {
                v.visibility = if (v.getChildAt(1)?.tag == selectedFields) VISIBLE else GONE
            }
        }
    }

    /**
     * The field's value in the data map, looked up by field name, or by "<tableAlias>.<field>".
     */
    private fun valueOf(field: String): String? =
        data.entries.firstOrNull {
            it.key.equals(field, true) || (tableAlias != null && it.key.equals("$tableAlias.$field", true))
        }?.value

    private fun titleOf(field: String): String =
        data["${field}Title"] ?: titles?.getString("${field}Title") ?: field

    private fun loadTitles(): CursorRow? = try {
        query("SELECT * FROM $titlesTable WHERE Domain = ?", arrayOf(domain.toString())).firstOrNull()
    } catch (e: Exception) {
        // Without the titles row the fields show their names; the dialog still opens.
        ErrorReporter.reportError(e, silent = true)
        null
    }

    private fun initTabs() {
        val options = mapOf(
            "StringField" to Localization.translate("\u039a\u03b5\u03af\u03bc\u03b5\u03bd\u03bf"),
            "FloatField" to Localization.translate("\u0391\u03c1\u03b9\u03b8\u03bc\u03b7\u03c4\u03b9\u03ba\u03cc"),
            "LookupField" to Localization.translate("\u03a0\u03af\u03bd\u03b1\u03ba\u03b1\u03c2 \u03c4\u03b9\u03bc\u03ce\u03bd"),
            "OtherField" to Localization.translate("\u039b\u03bf\u03b9\u03c0\u03ac")
        )

        options.forEach { opt ->
            val buttonRow = TableRow(activity)
            val button = MaterialButton(requireContext()).apply {
                text = opt.value
                tag = opt.key
                setOnClickListener(HeaderUDFInitTabsInlinedForEachLambda1(opt.key, this@HeaderUDF))
                backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            }
            buttonRow.addView(button)
            tableButtons.addView(buttonRow)
        }
    }

    private fun createTableWithFields() {
        table.removeAllViews()
        FIELDS.forEach { field ->
            createRow(field)?.let {
                it.tag = field
                table.addView(it)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createRow(field: String): TableRow? {
        val row = TableRow(activity)
        row.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)

        val value = values[field]
        val title = titleOf(field)

        val label = TextView(requireContext())
        label.setTypeface(null, Typeface.BOLD)
        label.text = ""
        row.addView(label)

        // The field type is the lowercase prefix of the field name before "field"
        val uiControl: View = when (field.lowercase(Locale.ENGLISH).substring(0, field.indexOf("field", 0, true))) {
            "string" -> TextInputEditText(requireContext()).apply {
                setText(value ?: "")
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
                minLines = 1
                setLines(2)
                ellipsize = TextUtils.TruncateAt.END
                addTextChangedListener(FieldTextWatcher(field))
            }.let { editText ->
                TextInputLayout(requireContext()).apply {
                    addView(editText)
                    hint = title
                    tag = "StringField"
                }
            }
            "float" -> TextInputEditText(requireContext()).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                setText(value ?: "")
                // Decimals come from the "<field>Decs" entry, 2 when missing or not an integer.
                val dec = data["${field}Decs"]?.toIntOrNull() ?: 2
                filters = arrayOf(DecimalInputFilter(dec), InputFilter.LengthFilter(10))
                addTextChangedListener(FieldTextWatcher(field))
            }.let { editText ->
                TextInputLayout(requireContext()).apply {
                    addView(editText)
                    hint = title
                    tag = "FloatField"
                }
            }
            "date" -> TextInputEditText(requireContext()).apply {
                inputType = InputType.TYPE_CLASS_DATETIME
                setText(value ?: "")
                addTextChangedListener(FieldTextWatcher(field))
                // Touches are consumed so the keyboard never opens; lifting the finger opens the
                // date picker.
                setOnTouchListener { _, event ->
                    when (event.action) {
                        MotionEvent.ACTION_UP -> {
                            showDateDialog(this)
                            true
                        }
                        MotionEvent.ACTION_DOWN -> true
                        else -> false
                    }
                }
            }.let { editText ->
                TextInputLayout(requireContext()).apply {
                    addView(editText)
                    hint = title
                    tag = "OtherField"
                }
            }
            "boolean" -> CheckBox(requireContext()).apply {
                // Only "1" counts as checked; a change is stored as "1" or "0".
                isChecked = value == "1"
                text = title
                tag = "OtherField"
                setTypeface(null, Typeface.BOLD)
                setOnCheckedChangeListener { _, checked -> values[field] = if (checked) "1" else "0" }
            }
            "lookup" -> LinearLayout(requireContext()).apply {
                layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.VERTICAL
                tag = "LookupField"

                addView(TextView(requireContext()).apply {
                    layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30, 1f)
                    text = title
                    setTextColor(Color.GRAY)
                    setPadding(5, 5, 0, 0)
                })

                addView(Spinner(requireContext()).apply {
                    layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40, 1f)
                    val lookupVals = getLookupValues(field)
                    val spinnerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, lookupVals)
                    adapter = spinnerAdapter
                    // The stored value selects its entry; with no match the spinner stays on "--".
                    lookupVals.indexOfFirst { it.dataValue != null && it.dataValue == value }
                        .takeIf { it >= 0 }?.let { setSelection(it) }
                    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        // The first call reports the initial selection, not a choice of the user.
                        private var initial = true

                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            if (initial) {
                                initial = false
                                return
                            }
                            // The "--" entry clears the field.
                            values[field] = spinnerAdapter.getItem(position)?.dataValue
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }
                    isEnabled = !readOnly
                    isClickable = !readOnly
                })
            }
            else -> return null
        }

        // In read-only mode the control shows its value but cannot be changed.
        uiControl.isEnabled = !readOnly
        uiControl.isFocusable = !readOnly
        uiControl.isClickable = !readOnly

        row.addView(uiControl)
        return row
    }

    /**
     * The choices of a lookup field: "--" first, then the lookups table rows of the domain whose
     * LookupOrder is the field's number (the last character of its name), by Description.
     */
    private fun getLookupValues(field: String): LinkedList<SpinnerDatum> {
        val spinnerData = LinkedList<SpinnerDatum>()
        spinnerData.add(SpinnerDatum("--", null, null, field))
        try {
            query(
                "SELECT * FROM $nameLookups WHERE Domain = ? AND LookupOrder = ? ORDER BY Description ASC",
                arrayOf(domain.toString(), field.last().toString())
            ).forEach {
                spinnerData.add(SpinnerDatum(it.getString("Description"), it.getString(keyLookups), null, field))
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
        return spinnerData
    }

    private fun query(sql: String, args: Array<String>): List<CursorRow> {
        val rows = mutableListOf<CursorRow>()
        val helper = SFA.dbHelper
        try {
            helper.readableDatabase.rawQuery(sql, args).use { cursor ->
                while (cursor.moveToNext()) {
                    rows.add(CursorUtils.getRow(cursor))
                }
            }
        } finally {
            helper.close()
        }
        return rows
    }

    private fun showDateDialog(editText: TextInputEditText) {
        val cal = Calendar.getInstance()
        DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->
                // The watcher stores the picked date.
                editText.setText("$year-${month + 1}-$dayOfMonth")
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private inner class FieldTextWatcher(private val field: String) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Blank text is stored as null rather than as an empty string.
            values[field] = if (s.isNullOrBlank()) null else s.toString()
        }
    }

    companion object {

        /**
         * The user-defined fields of a record, as in LineUDF.
         */
        private val FIELDS = listOf(
            "StringField1", "StringField2", "StringField3", "StringField4", "StringField5", "StringField6", "StringField7",
            "FloatField1", "FloatField2", "FloatField3", "FloatField4", "FloatField5", "FloatField6", "FloatField7",
            "LookupField1", "LookupField2", "LookupField3", "LookupField4", "LookupField5", "LookupField6", "LookupField7",
            "DateField1", "DateField2", "DateField3", "DateField4",
            "BooleanField1", "BooleanField2", "BooleanField3", "BooleanField4")

        @JvmStatic
        fun newInstance(
            tableAlias: String?,
            domain: Int,
            titlesTable: String,
            nameLookups: String,
            keyLookups: String,
            isReadOnly: Boolean,
            dialogId: Int,
            data: Map<String, String?>
        ): HeaderUDF {
            val fragment = HeaderUDF()
            fragment.tableAlias = tableAlias
            fragment.domain = domain
            fragment.titlesTable = titlesTable
            fragment.nameLookups = nameLookups
            fragment.keyLookups = keyLookups
            fragment.readOnly = isReadOnly
            fragment.dialogId = dialogId
            fragment.data = data
            return fragment
        }
    }
}
