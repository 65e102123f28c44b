/*
 * Shows one order line's six extra fields from an OrderStore in a dialog, with two text, two
 * decimal and two checkbox fields, and lets the user edit them or step through the store's lines.
 * newInstance fills the fields. onCreateDialog then inflates the layout, wires the four navigation
 * buttons and calls updateScreen, which rebuilds the table from createRow for `current`. Every
 * edit is pushed straight into the store through store.change. A positive dialogId hides
 * navigation, and dialogFinished then hands the field values to the hosting activity before
 * dismissing.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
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
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter
import java.util.Locale

class FieldsDetailsView : DialogFragment() {
    internal lateinit var store: OrderStore
    internal lateinit var dialog: AlertDialog
    private lateinit var table: TableLayout
    /**
     * When true, createRow disables, unfocuses and makes unclickable every editor, so the values
     * can only be viewed.
     */
    internal var readOnly = false
    /**
     * The line whose fields are on screen. The navigation methods replace it with a fresh item
     * built from another stored row.
     */
    internal lateinit var current: OrderStoreItem

    private lateinit var next: MaterialButton
    private lateinit var previous: MaterialButton
    private lateinit var first: MaterialButton
    private lateinit var last: MaterialButton
    private lateinit var description: TextView
    /**
     * 0 means line-browsing mode with the description and navigation shown. Any positive value
     * means single-line mode, where dialogFinished reports results under this id.
     */
    internal var dialogId: Int = 0

    /**
     * Writes every text change of one editor into the store under its column. Empty or
     * whitespace-only text, such as "  ", is stored as null rather than as the blank string.
     */
    private inner class FieldTextWatcher(private val column: String, private val item: OrderStoreItem) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val text = editable?.toString()
            if (text.isNullOrBlank()) {
                store.change(item.data, column, null)
            } else {
                store.change(item.data, column, text)
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
    }

    companion object {
        @JvmStatic
        fun newInstance(store: OrderStore, data: CursorRow?, isReadOnly: Boolean, dialogId: Int) = FieldsDetailsView().apply {
            this.store = store
            this.current = store.getOrderItemFromData(data)
            this.readOnly = isReadOnly
            this.dialogId = dialogId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps store, current, readOnly and dialogId across configuration
        // changes, since they live only in fields.
        setRetainInstance(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // getDialog() may still be null at this point, hence the safe calls. The keyboard is kept
        // hidden until a field is tapped.
        getDialog()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val layout = LayoutInflater.from(context).inflate(R.layout.extra_fields_view, null)
        table = layout.findViewById(R.id.table)
        next = layout.findViewById(R.id.button_forward)
        previous = layout.findViewById(R.id.button_back)
        first = layout.findViewById(R.id.button_moveFirst)
        last = layout.findViewById(R.id.button_moveLast)
        description = layout.findViewById(R.id.line_description)

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(layout)

        previous.setOnClickListener { previousLine() }
        next.setOnClickListener { nextLine() }
        first.setOnClickListener { moveToFirstLine() }
        last.setOnClickListener { moveToLastLine() }

        // Both buttons get no listener here. The fragment itself is handed to the show listener at
        // 108.
        builder.setPositiveButton(R.string.ok, null)

        builder.setNegativeButton(R.string.cancel, null)

        dialog = builder.create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        dialog.setOnShowListener(FieldsDetailsViewOnCreateDialogClosure5(this))
        // updateScreen needs table and description to be assigned above, so these calls must
        // follow the findViewById lines.
        updateScreen()
        updateNavButtons()
        visibleNavButtons()

        return dialog
    }

    /**
     * Only a positive dialogId sends results. Missing boolean fields are sent as 0, while missing
     * string and float fields go out as null. If the activity does not implement
     * DialogFinishedListener, nothing is reported, but the dialog is still dismissed.
     */
    fun dialogFinished() {
        if (dialogId > 0) {
            val data = bundleOf(
                "id" to current.data.getString("id"),
                "StringField1" to current.data.mData.data["StringField1"],
                "StringField2" to current.data.mData.data["StringField2"],
                "FloatField1" to current.data.mData.data["FloatField1"],
                "FloatField2" to current.data.mData.data["FloatField2"],
                "BooleanField1" to (current.data.mData.data["BooleanField1"]
                    ?: 0),
                "BooleanField2" to (current.data.mData.data["BooleanField2"]
                    ?: 0)
            )

            (activity as? DialogFinishedListener)?.onDialogFinished(dialog, dialogId, Activity.RESULT_OK, data)
        }
        dialog.dismiss()
    }

    private fun updateNavButtons() {
        // Navigation is only enabled with two or more lines. With one line every button would just
        // reload the same item.
        previous.isEnabled = store.storedItems.size > 1
        next.isEnabled = store.storedItems.size > 1
        first.isEnabled = store.storedItems.size > 1
        last.isEnabled = store.storedItems.size > 1
    }

    private fun visibleNavButtons() {
        // Single-line mode hides navigation and the line description.
        if (dialogId > 0) {
            previous.visibility = View.GONE
            next.visibility = View.GONE
            first.visibility = View.GONE
            last.visibility = View.GONE
            description.visibility = View.GONE
        }
    }

    private fun nextLine() {
        // Finds the position with indexOf, so it depends on how OrderStoreItem equality is
        // defined.
        var index =
            store.storedItems.indexOf(current)
        // Wraps around at the end, e.g. with 3 lines index 2 goes to 0. An index of -1 (not found)
        // becomes 0.
        index = if (index < store.storedItems.size - 1) index + 1 else 0
        // A new item is built from the row's mData instead of reusing the stored item object.
        this.current = store.getOrderItemFromData(store.storedItems[index].data.mData)
        updateScreen()
    }

    private fun previousLine() {
        val index =
            store.storedItems.indexOf(current)
        // Index 0 or a not-found -1 wraps to the last line. With 3 lines, index 0 goes to 2 and
        // index 2 goes to 1.
        val newIndex = if (1 <= index && store.storedItems.size - 1 >= index) index - 1 else store.storedItems.size - 1
        this.current = store.getOrderItemFromData(store.storedItems[newIndex].data.mData)
        updateScreen()
    }

    private fun moveToFirstLine() {
        // Reads index 0 directly, so it expects at least one stored line.
        current = store.getOrderItemFromData(store.storedItems[0].data.mData)
        updateScreen()
    }

    private fun moveToLastLine() {
        current = store.getOrderItemFromData(store.storedItems[store.storedItems.size - 1].data.mData)
        updateScreen()
    }

    private fun updateScreen() {
        // Old rows must be cleared, otherwise each navigation would append another set of rows.
        table.removeAllViews()

        if (dialogId == 0) {
            // Shows a 1-based position, e.g. the second stored line reads "2", followed by the
            // line's Code and Description.
            description.text = getString(
                R.string.line_discount,
                (store.storedItems.indexOf(current) + 1).toString(),
                current.data.get("Code").toString(),
                current.data.get("Description").toString()
            )
        } else {
            description.text = ""
        }

        // The order of this list is the order of rows in the table.
        for (column in listOf("StringField1", "StringField2", "FloatField1", "FloatField2", "BooleanField1", "BooleanField2")) {
            // Columns whose type createRow does not handle return null and get no row.
            createRow(column, current)?.also {
                it.tag = column
                table.addView(it)
            }
        }
    }

    private fun createRow(columnName: String, item: OrderStoreItem): TableRow? {
        val row = TableRow(activity)
        row.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT)

        // The stored value as a string. Null is shown as an empty editor or an unchecked box.
        val data = item.data.getString(columnName)

        var tableCell: View? = null
        // An empty bold label fills the first table column, so every editor sits in the second
        // column.
        val emptyLabel = TextView(requireContext())
        emptyLabel.setTypeface(null, Typeface.BOLD)
        emptyLabel.text = ""
        row.addView(emptyLabel)

        var labelTitle: String? = null

        // The part of the column name before "field" is its type, e.g. "StringField1" -> "string"
        val columnType = columnName.lowercase(Locale.ENGLISH).substring(0, columnName.indexOf("field", ignoreCase = true))

        // For "FloatField2", indexOf finds "field" at 5, so the type is "float".
        when (columnType) {
            "string" -> {
                // The label comes from a companion column named column + "Title", e.g.
                // "StringField1Title". Without one, the column name itself is the hint.
                labelTitle = item.data.getString(columnName + "Title")
                tableCell = TextInputEditText(requireContext())
                tableCell.inputType = InputType.TYPE_CLASS_TEXT
                tableCell.setText(data ?: "")
                // Text fields accept at most 100 characters.
                tableCell.filters = arrayOf(LengthFilter(100))
                tableCell.addTextChangedListener(FieldTextWatcher(columnName, item))

                val textInputLayout = TextInputLayout(requireContext())
                textInputLayout.addView(tableCell)
                textInputLayout.hint = labelTitle ?: columnName
                tableCell = textInputLayout
            }
            "float" -> {
                tableCell = TextInputEditText(requireContext())
                tableCell.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
                tableCell.setText(data ?: "")
                // The decimal count comes from column + "Decs", e.g. "FloatField1Decs". It is 2
                // when that value is missing or not an integer, such as "abc".
                val decimalDigits = item.data.getString(columnName + "Decs")?.toIntOrNull() ?: 2
                // Both filters apply: the decimal-digit limit and a total of 10 characters,
                // separator included.
                tableCell.filters = arrayOf(DecimalInputFilter(decimalDigits), LengthFilter(10))
                tableCell.addTextChangedListener(FieldTextWatcher(columnName, item))

                val textInputLayout = TextInputLayout(requireContext())
                textInputLayout.addView(tableCell)
                labelTitle = item.data.getString(columnName + "Title")
                textInputLayout.hint = labelTitle ?: columnName
                tableCell = textInputLayout
            }
            "boolean" -> {
                labelTitle = item.data.getString(columnName + "Title")
                val checkBox = CheckBox(requireContext())
                // Checked only when the stored string is exactly "1".
                checkBox.isChecked = data == "1"
                checkBox.text = labelTitle ?: columnName
                checkBox.setTypeface(null, Typeface.BOLD)
                // The store receives the Int values 1 or 0, not the text the watcher stores for
                // other fields.
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    store.change(item.data, columnName, if (isChecked) 1 else 0)
                }
                tableCell = checkBox
            }
            "date" -> {
                tableCell = TextInputEditText(requireContext())
                tableCell.inputType = InputType.TYPE_CLASS_DATETIME
                tableCell.setText(data ?: "")
                tableCell.addTextChangedListener(FieldTextWatcher(columnName, item))

                val textInputLayout = TextInputLayout(requireContext())
                textInputLayout.addView(tableCell)
                labelTitle = item.data.getString(columnName + "Title")
                textInputLayout.hint = labelTitle ?: columnName
                tableCell = textInputLayout
            }
            else -> return null
        }

        // These flags go on the outermost cell view, which is the TextInputLayout for text and
        // number fields and the CheckBox for booleans.
        tableCell.isEnabled = !readOnly
        tableCell.isFocusable = !readOnly
        tableCell.isClickable = !readOnly
        // The column name is the tag on both the row and its cell, so either can be found by
        // column.
        tableCell.tag = columnName
        row.addView(tableCell)
        return row
    }
}
