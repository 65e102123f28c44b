/*
 * Shows a dialog for editing the user-defined fields of one line held in a Store, with one table
 * row per field and tab buttons that filter the rows by kind. newInstance must set the store, the
 * current line and the read-only flag before the dialog is built, because onCreateDialog reads
 * these lateinit fields straight away. onCreateDialog inflates the layout, builds the tab buttons
 * and the field rows, then leaves only the text rows visible. Each edit is written back at once
 * through store.change, and the navigation buttons replace current and rebuild every row for the
 * newly chosen line.
 */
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
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.db.utils.MultiLinesQueryResult
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.store.StoreItem
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter

import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

class LineUDF : DialogFragment() {

    /**
     * Kept as a field so it can be handed to the show listener and returned from onCreateDialog.
     */
    internal lateinit var dialog: AlertDialog
    /**
     * When true, every field control is disabled, unfocusable and unclickable, and the lookup
     * spinners are disabled as well.
     */
    internal var readOnly = false

    /**
     * Both store and current are set only by newInstance, so creating the fragment any other way
     * leaves them uninitialised when onCreateDialog runs.
     */
    internal lateinit var store: Store
    /**
     * The line whose fields are shown; text and date edits are written to it, so it must change
     * whenever the rows are rebuilt.
     */
    internal lateinit var current: StoreItem

    private lateinit var table: TableLayout
    private lateinit var tableButtons: TableLayout

    private lateinit var next: MaterialButton
    private lateinit var previous: MaterialButton
    private lateinit var first: MaterialButton
    private lateinit var last: MaterialButton

    private lateinit var description: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the fragment object, and with it the lateinit store and
        // current, across activity recreation instead of building a fresh one without them.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stops the keyboard from opening on its own when the dialog's first text field takes
        // focus.
        getDialog()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.extra_fields_view, null)
        table = view.findViewById(R.id.table)
        tableButtons = view.findViewById(R.id.table_buttons)
        next = view.findViewById(R.id.button_forward)
        previous = view.findViewById(R.id.button_back)
        first = view.findViewById(R.id.button_moveFirst)
        last = view.findViewById(R.id.button_moveLast)
        description = view.findViewById(R.id.line_description)

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)

        previous.setOnClickListener { previousLine() }
        next.setOnClickListener { nextLine() }
        first.setOnClickListener { moveToFirstLine() }
        last.setOnClickListener { moveToLastLine() }

        // Both buttons are given null listeners, so each one just closes the dialog; no extra save
        // happens here because edits were already stored as they were made.
        builder.setPositiveButton(Localization.translate("\u039F\u039A"), null)
        builder.setNegativeButton(Localization.translate("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7"), null)

        dialog = builder.create()
        // Applied to the dialog's own window as well, since the value set in onCreateView may run
        // when getDialog() is still null.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialog.setOnShowListener(LineUDFOnCreateDialogClosure5(this))

        // The order matters: the tab buttons and rows must exist before showFields can hide rows
        // by tag.
        initTabs()
        createTableWithFields()
        updateNavButtons()
        visibleNavButtons()

        // Starts on the text tab, so only rows whose value cell is tagged StringField stay
        // visible.
        showFields("StringField")

        return dialog
    }

    private fun updateNavButtons() {
        val storeSize = store.getStoredItems().size
        // Moving only makes sense with two or more lines; with a single line all four buttons are
        // disabled.
        previous.isEnabled = storeSize > 1
        next.isEnabled = store.getStoredItems().size > 1
        first.isEnabled = store.getStoredItems().size > 1
        last.isEnabled = store.getStoredItems().size > 1
    }

    private fun visibleNavButtons () {
        previous.visibility = GONE
        next.visibility = GONE
        first.visibility = GONE
        last.visibility = GONE
        description.visibility = GONE
    }

    private fun nextLine () {
        // When current is not found, indexOf gives -1, which the check below turns into index 0.
        val index = store.getStoredItems().indexOf(current)
        val newIndex : Int
        // Wraps around: with 5 lines and index 4, the next index is 0; otherwise it is index + 1.
        newIndex = if (index < store.getStoredItems().size - 1) {
            index + 1
        } else {
            0
        }
        val next = store.getStoredItems()[newIndex]
        // The stored entry is mapped back through the store so that current is whatever item the
        // store hands out for that data.
        val newFoundItem = store.getItemFromData(next.data.mData as StoreData)
        current = newFoundItem
        createTableWithFields()
    }

    private fun previousLine () {
        val index = store.getStoredItems().indexOf(current)
        val newIndex : Int
        // Wraps the other way: with 5 lines, index 0 (or -1 when not found) moves to index 4, and
        // index 3 moves to 2.
        newIndex = if (index in 1..store.getStoredItems().size - 1) {
            index - 1
        } else {
            store.getStoredItems().size - 1
        }
        val previous = store.getStoredItems()[newIndex]
        val newFoundItem = store.getItemFromData(previous.data.mData as StoreData)
        current = newFoundItem
        createTableWithFields()
    }

    private fun moveToFirstLine () {
        val newIndex = 0
        // Needs at least one stored line, since index 0 is read directly.
        val first = store.getStoredItems()[newIndex]
        val newFoundItem = store.getItemFromData(first.data.mData as StoreData)
        current = newFoundItem
        createTableWithFields()
    }

    private fun moveToLastLine () {
        // With 5 stored lines this reads index 4.
        val newIndex = store.getStoredItems().size - 1
        val last = store.getStoredItems()[newIndex]
        val newFoundItem = store.getItemFromData(last.data.mData as StoreData)
        current = newFoundItem
        createTableWithFields()
    }

    @SuppressLint("SetTextI18n")
    private fun createTableWithFields() {

        // Rows are rebuilt from scratch for each line, so earlier controls and their listeners are
        // discarded together with the old line.
        table.removeAllViews()

        val code = current.data["Code"]?.toString() ?: ""
        val desc = current.data["Description"]?.toString() ?: ""

        // The arguments passed along with the translated text are the 1-based position of the
        // line, so the first line shows 1, then its Code and its Description, each empty when
        // missing.
        description.text = Localization.translate("E\u03bc\u03c0\u03bf\u03c1\u03b9\u03ba\u03ae\u03c2 \u03c0\u03bf\u03bb\u03b9\u03c4\u03b9\u03ba\u03ae\u03c2 - \u0393\u03c1\u03b1\u03bc\u03bc\u03ae", *arrayOf(
            (store.getStoredItems().indexOf(current) + 1).toString(),
            code,
            desc)
        )

        // Seven text, seven numeric and seven lookup fields plus four date and four boolean
        // fields, giving 29 rows; a row is added only when createRow returns one.
        val fields =
            listOf(
                "StringField1", "StringField2", "StringField3", "StringField4", "StringField5", "StringField6", "StringField7",
                "FloatField1", "FloatField2", "FloatField3", "FloatField4", "FloatField5", "FloatField6", "FloatField7",
                "LookupField1", "LookupField2", "LookupField3", "LookupField4", "LookupField5", "LookupField6", "LookupField7",
                "DateField1", "DateField2", "DateField3", "DateField4",
                "BooleanField1", "BooleanField2", "BooleanField3", "BooleanField4")

        fields.map { field ->
            val row = createRow(field, current)
            if (row != null) {
                // Tagging the row with its column name lets other code find the row for a given
                // field.
                row.tag = field
                table.addView(row)
            }
        }

    }

    /**
     * Builds one button per field kind; each button's tag is the key that showFields compares
     * against the value cells' tags.
     */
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
                // The click handler receives the tab key and this fragment.
                setOnClickListener(LineUDFInitTabsInlinedForEachLambda1(opt.key, this@LineUDF))
                backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            }
            buttonRow.addView(button)
            tableButtons.addView(buttonRow)
        }
    }

    internal fun showFields(selectedFields: String) {
        // Visibility is decided by the value cell's tag rather than the row's tag, because the row
        // tag holds the column name while the cell tag holds the kind.
        for (i in 0 until table.childCount) {
            val v = table.getChildAt(i)
            if (v is TableRow) {
                // Each row holds the empty label at index 0 and the value control at index 1.
                val uiControlPosition = 1

                val valuesCell = v.getChildAt(uiControlPosition)

                val tag = valuesCell.tag

                if (tag == selectedFields) {
                    v.visibility = VISIBLE
                } else {
                    v.visibility = GONE
                }
            }
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun createRow(columnName: String, item: StoreItem): TableRow? {
        val row = TableRow(activity)
        val layoutParamsRow = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
        row.layoutParams = layoutParamsRow

        // The value is read once while the row is built; later edits go to the store, not back
        // into this variable.
        val value = item.data.getString(columnName)

        val label = TextView(requireContext())

        label.setTypeface(null, Typeface.BOLD)

        // The label is left empty because each control shows its title itself, through a hint,
        // checkbox text or caption.
        label.text = ""

        row.addView(label)

        // The field type is the lowercase prefix of the column name before "field"
        val uiControl: View? = when (columnName.lowercase(Locale.ENGLISH).substring(0, columnName.indexOf("field", 0, true))) {

            "string" -> TextInputEditText(requireContext()).apply {
                // The text is set before the watcher is added, so filling in the stored value does
                // not write it back to the store.
                setText(value ?: "")
                // Typing stops at 100 characters.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))

                minLines = 1
                setLines(2)

                ellipsize = TextUtils.TruncateAt.END

                addTextChangedListener(FieldTextWatcher(columnName))
            }.let { editText ->
                TextInputLayout(requireContext()).apply {
                    layoutParams = TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    addView(editText)

                    // The title comes from the line's own "<column>Title" value and falls back to
                    // the bare column name when that is missing.
                    val title = item.data.getString("$columnName" + "Title") ?: columnName
                    hint = title
                    tag = "StringField"
                }
            }
            "date" -> {

                TextInputEditText(requireContext()).apply {
                    // The datetime input type limits what the keyboard offers, but the touch
                    // listener below mostly replaces typing with the date picker.
                    inputType = InputType.TYPE_CLASS_DATETIME
                    setText(value ?: "")

                    addTextChangedListener(FieldTextWatcher(columnName))

                    setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View?, event: MotionEvent): Boolean {
                            // Consuming ACTION_DOWN keeps the field from taking the touch itself,
                            // so the picker opens on ACTION_UP instead of the keyboard; any other
                            // action is passed on.
                            return when (event.action) {
                                MotionEvent.ACTION_UP -> {
                                    showDateDialog(this@apply, columnName)
                                    true
                                }
                                MotionEvent.ACTION_DOWN -> {
                                    true
                                }
                                else -> {
                                    false
                                }
                            }
                        }
                    })
                }.let { editText ->
                    TextInputLayout(requireContext()).apply {
                        addView(editText)
                        hint = item.data.getString("$columnName" + "Title") ?: columnName
                        // Date rows, like boolean rows, are placed under the OtherField tab rather
                        // than under a tab of their own.
                        tag = "OtherField"
                    }
                }
            }
            "float" -> TextInputEditText(requireContext()).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                setText(value ?: "")

                // The allowed decimals come from "<column>Decs": "3" gives 3, while a missing or
                // non-integer value gives 2.
                val dec = item.data.getString("$columnName" + "Decs")?.toIntOrNull() ?: 2

                // Both filters apply together: the decimal count is capped and the whole text is
                // limited to 10 characters.
                filters = arrayOf(DecimalInputFilter(dec), InputFilter.LengthFilter(10))

                addTextChangedListener(FieldTextWatcher(columnName))
            }.let { editText ->
                TextInputLayout(requireContext()).apply {
                    addView(editText)

                    val title = item.data.getString("$columnName" + "Title") ?: columnName
                    hint = title

                    tag = "FloatField"
                }
            }
            "boolean" -> {
                CheckBox(requireContext()).apply {
                    // Only the exact string "1" counts as checked; null, "0" or anything else
                    // leaves the box clear.
                    isChecked = value == "1"
                    val title = item.data.getString("$columnName" + "Title") ?: columnName
                    text = title
                    tag = "OtherField"
                    setTypeface(null, Typeface.BOLD)

                    // This listener writes 1 or 0 to the item captured when the row was built, and
                    // it is set after isChecked so the initial state is not written back.
                    setOnCheckedChangeListener { _, checked ->
                        val intValue = if (checked) 1 else 0
                        store.change(item.data as StoreData, columnName, intValue)
                    }
                }
            }
            "lookup" -> {
                LinearLayout(requireContext()).apply {
                    layoutParams = TableRow.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    orientation = LinearLayout.VERTICAL
                    tag = "LookupField"

                    val title = item.data.getString("$columnName" + "Title") ?: columnName

                    TextView(requireContext()).apply {
                        layoutParams = TableRow.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            30,
                            1f
                        )
                        text = title
                        setTextColor(Color.GRAY)
                        setPadding(5, 5, 0, 0)
                        // Inside this apply, addView resolves to the enclosing LinearLayout, so
                        // the caption is placed above the spinner.
                        addView(this)
                    }

                    Spinner(requireContext()).apply {
                        layoutParams = TableRow.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            40,
                            1f
                        )

                        // Each lookup setting is first read from its plain column and, when that
                        // is null, from the same name with an "o." prefix.
                        val prefixTableNamesLookups = if (item.data.getString("tableNameLookups") == null) {
                            item.data.getString("o.tableNameLookups")
                        } else {
                            item.data.getString("tableNameLookups")
                        }

                        val prefixTableKeyLookups = if (item.data.getString("tableKeyLookups") == null) {
                            item.data.getString("o.tableKeyLookups")
                        } else {
                            item.data.getString("tableKeyLookups")
                        }

                        // The null check is on the raw domain value, but the number is read with
                        // getInt from whichever column is chosen.
                        val domain = if (item.data["domain"] == null) {
                            item.data.getInt("o.domain")
                        } else {
                            item.data.getInt("domain")
                        }

                        val lookupVals = getLookupValues(
                            columnName,
                            prefixTableNamesLookups,
                            prefixTableKeyLookups,
                            domain
                        )

                        val spinnerAdapter =
                            ArrayAdapter(
                                requireContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                lookupVals
                            )
                        isEnabled = !readOnly
                        isClickable = !readOnly
                        adapter = spinnerAdapter

                        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            // Each spinner gets its own listener, so this flag is tracked per
                            // field.
                            private var initialSelectionDone = false

                            override fun onItemSelected(
                                parent: AdapterView<*>,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                // The first call comes from the spinner's own layout, not the user,
                                // so the stored value is left as it is.
                                if (!initialSelectionDone) {
                                    initialSelectionDone = true
                                    return
                                }
                                val spinnerDatum = spinnerAdapter.getItem(position)!!
                                // Choosing the "--" entry stores null, which clears the field
                                // instead of storing the placeholder.
                                if (spinnerDatum.displayValue != "--") {
                                    store.change(
                                        item.data as StoreData,
                                        spinnerDatum.initialValue,
                                        spinnerDatum.dataValue
                                    )
                                } else {
                                    store.change(item.data as StoreData, spinnerDatum.initialValue, null)
                                }
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }
                        }

                        // Selects the entry whose data value equals the stored value; when none
                        // matches, the spinner stays on the "--" entry at position 0.
                        for (lookupVal in lookupVals) {
                            if (lookupVal.dataValue == value) {
                                setSelection(lookupVals.indexOf(lookupVal))
                                break
                            }
                        }
                    }.also { addView(it) }
                }
            }
            else -> return null
        }

        // Applied to the outer control, so for text, number and date rows the flags are set on the
        // TextInputLayout that wraps the edit text.
        uiControl?.isEnabled = !readOnly
        uiControl?.isFocusable = !readOnly
        uiControl?.isClickable = !readOnly

        row.addView(uiControl)

        return row
    }

    private fun getLookupValues(
        columnName: String,
        tableNameLookups: String,
        tableKeyLookups: String,
        domain: Int
    ): LinkedList<SpinnerDatum> {
        val spinnerData = LinkedList<SpinnerDatum>()
        // The placeholder always comes first, so the list is never empty and position 0 stands for
        // no value.
        spinnerData.add(SpinnerDatum("--", "--", null, columnName))

        // The lookup order is the last character of the column name, so LookupField3 queries
        // LookupOrder = 3; this works only while the field numbers stay single digits.
        val lookupOrder = columnName.last()
        val query = "SELECT * FROM $tableNameLookups WHERE Domain = $domain AND LookupOrder = $lookupOrder ORDER BY Description ASC"
        // The rows are keyed by the lookup table's key column, and their values are read in the
        // order returned.
        val result = MultiLinesQueryResult().getCursorRowsFromQuery(query, tableKeyLookups)

        for (entry in result.values) {
            // Each entry shows the Description and carries the key column's value as its data
            // value, which createRow compares with the stored value.
            spinnerData.add(SpinnerDatum(entry.getString("Description"), entry.getString(tableKeyLookups), null, columnName))
        }

        return spinnerData
    }

    private inner class FieldTextWatcher(private val column: String) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Writes to current, which matches the shown row because navigation rebuilds every row; a
         * blank text is stored as null rather than as spaces or an empty string.
         */
        override fun afterTextChanged(s: Editable?) {
            if (s.isNullOrBlank()) {
                store.change(current, column, null)
            } else {
                store.change(current, column, s.toString())
            }
        }
    }

    private fun showDateDialog(editText: TextInputEditText, column: String) {
        // The picker opens on today's date, not on the value already stored in the field.
        val cal = Calendar.getInstance()

        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(
            requireContext(),
            { _, yearPicker, monthOfYearPicker, dayOfMonthPicker ->
                val date = "$yearPicker-${monthOfYearPicker + 1}-$dayOfMonthPicker"
                // Setting the text also fires the field's watcher, so the store is updated by it
                // as well as by the call below.
                editText.setText(date)

                store.change(current, column, date)
            },
            year,
            month,
            day)
            .show()
    }

    companion object {
        @JvmStatic
        fun newInstance(
            store: Store,
            data: CursorRow?,
            isReadOnly: Boolean
        ): LineUDF {
            val fragment = LineUDF()
            fragment.store = store
            // The row is cast to StoreData and passed through the store, which returns the item
            // that becomes current.
            fragment.current = store.getItemFromData(data as StoreData?)
            fragment.readOnly = isReadOnly
            return fragment
        }
    }
}
