/*
 * Shows a dialog listing an order item's attribute combinations, each row with up to three
 * attribute cells, a quantity field and a delete button. The logic lives in
 * ItemAttributesPresenter. newInstance gives the presenter its store and data, onCreate calls
 * initialize, and onCreateDialog binds the views and wires the buttons before the presenter's
 * setupView runs. The public view methods add, refresh, remove and highlight rows, which are found
 * by a tag of the form line_<id>. Attribute picking goes through a child GenericListDialog whose
 * payload carries the column and the line id back to itemClicked and searchChanged.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.ui.dialog.GenericListDialog
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.setVisible
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.textutils.ControlledTextWatcher
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter

/**
 * This dialog presents a table layout where the user can choose the item's attribute combinations.
 *
 * Clicking on any attribute cell on a line will ask the presenter for the attribute selection.
 *
 * Each record will be displayed as follows:
 * <pre>
 * ---------------------------------
 * [attribute 1 desc][attribute 2 desc][attribute 3 desc]  Qty [ 1 ]
 * </pre>
 * where visibility of the attributes is controlled by the number that it was opened with.
 *
 * Although the default behaviour of AlertDialogs allows the dialog to be closed when a button is clicked, we
 * overrule it to be able to perform the save operation and finally call [listener].
 */
class ItemAttributesDialog : DialogFragment(), GenericListDialog.GenericListListener<AttributeData> {

    /**
     * Holds one inflated row per table line, in the order added. Rows are looked up by tag, not by
     * position.
     */
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var addRow: MaterialButton
    private lateinit var attr1Header: TextView
    private lateinit var attr2Header: TextView
    private lateinit var attr3Header: TextView

    /**
     * Gets the dialog and the Boolean from presenter.save(). While it is set, save leaves
     * dismissing to this callback.
     */
    private var listener: ((DialogFragment, Boolean) -> Unit)? = null
    /**
     * Returns this so it can be chained after newInstance.
     */
    fun setOnFinishListener(listener: (DialogFragment, Boolean) -> Unit): ItemAttributesDialog {
        this.listener = listener
        return this
    }

    /**
     * Built together with the fragment, so it already exists when newInstance's apply block sets
     * its store and data.
     */
    private val presenter = ItemAttributesPresenter(this)

    companion object {
        const val TAG = "ItemAttributesDialog"
        const val SELECTION_TAG = "ATTRIBUTE_SELECTION"
        const val WHICH = "ItemAttributesDialog_which"
        const val ID = "ItemAttributesDialog_id"
        const val ATTRIBUTE_QUANTITIES = "AttributeQuantities"
        private const val LINE = "line"

        @JvmStatic
        fun newInstance(store: OrderStore, data: CursorRow): ItemAttributesDialog {
            // Store and data go straight onto the presenter, not into an arguments bundle. They
            // outlive configuration changes only because onCreate sets retainInstance.
            return ItemAttributesDialog().apply {
                presenter.store = store
                presenter.data = data
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        // Must run before onCreateDialog. The bindings and the presenter's setupView depend on the
        // state it prepares.
        presenter.initialize()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        //get the layout inflater
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.dialog_item_attributes, null, false)

        // Bindings come first because setupListeners uses addRow.
        setupBindings(dialogLayout)
        setupListeners()

        //build the dialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder
            .setView(dialogLayout)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()

        //Override the default button behaviour in order to do validation over the inputs.
        dialog.setOnShowListener {
            // A listener set directly on the button replaces AlertDialog's own handler, so a click
            // no longer closes the dialog automatically.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener(
                ItemAttributesDialogSamAndroidViewViewOnClickListenerClosure0(ItemAttributesDialogOnCreateDialogClosure1x1(this))
            )
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener(
                ItemAttributesDialogSamAndroidViewViewOnClickListenerClosure0(ItemAttributesDialogOnCreateDialogClosure1x2(this))
            )

            // Runs on every show, after the views are bound and the buttons are wired.
            presenter.setupView()
        }
        dialog.show()
        dialog.window?.run {
            // Clearing these flags lets the quantity EditTexts take focus and bring up the soft
            // keyboard. SOFT_INPUT_STATE_VISIBLE asks for the keyboard to be shown.
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        val percent = 0.80 //TODO: Get this from style or something
        // For example, a 1080 px wide screen gives 864 px. Height follows the content.
        val width = (resources.displayMetrics.widthPixels * percent).toInt()
        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)

        return dialog
    }

    private fun setupBindings(view: View) {
        list = view.findViewById(R.id.list)
        scroll = view.findViewById(R.id.list_scroll)
        addRow = view.findViewById(R.id.add_row)
        attr1Header = view.findViewById(R.id.attr1Header)
        attr2Header = view.findViewById(R.id.attr2Header)
        attr3Header = view.findViewById(R.id.attr3Header)
    }

    private fun setupListeners() {
        addRow.setOnClickListener { presenter.addRow() }
    }

    internal fun save(v: View) {
        hideKeyboard()

        // A null result keeps the dialog open. A non-null Boolean goes to the listener.
        presenter.save()?.let {
            // invoke returns Unit, which is never null. So dismiss() runs only when no listener is
            // set.
            if (listener?.invoke(this, it) == null) {
                dismiss()
            }
        }
    }

    /**
     * Closes the dialog without calling the listener.
     */
    internal fun cancel(v: View) {
        dismiss()
    }

    fun setHeader(header: List<String>) {
        // Clears every row, so rows added earlier are lost. Call this before addLine when building
        // the table. A header of two names shows the first two headers and hides the third. Names
        // past the third are ignored.
        list.removeAllViews() //Init operation, reset everything.

        if (header.isNotEmpty()) {
            attr1Header.text = header[0]
            attr1Header.setVisible(true)
        } else attr1Header.setVisible(false)

        if (header.size > 1) {
            attr2Header.text = header[1]
            attr2Header.setVisible(true)
        } else attr2Header.setVisible(false)

        if (header.size > 2) {
            attr3Header.text = header[2]
            attr3Header.setVisible(true)
        } else attr3Header.setVisible(false)
    }

    fun addLine(line: AttributeTableLine, attrs: Int) {
        val view = layoutInflater.inflate(R.layout.list_item_attributes_line, list, false)

        // This tag is how updateLine, removeLine and setLineError find the row later.
        view.tag = buildId(line.id)
        view.id = View.generateViewId()
        val attr1 = view.findViewById<TextView>(R.id.attr1)
        val attr2 = view.findViewById<TextView>(R.id.attr2)
        val attr3 = view.findViewById<TextView>(R.id.attr3)
        // Passes the column number (1 to 3) with the line id, so the presenter knows which cell to
        // fill.
        attr1.setOnClickListener { presenter.attributeClicked(1, line.id) }
        attr2.setOnClickListener { presenter.attributeClicked(2, line.id) }
        attr3.setOnClickListener { presenter.attributeClicked(3, line.id) }
        val qty = view.findViewById<EditText>(R.id.qty)

        // Limits typed input to the presenter's number of decimals.
        qty.filters = arrayOf(DecimalInputFilter(presenter.decimals))
        // The watcher is kept in the EditText's tag so updateLineFromValues can set text through
        // it. Edits reach the presenter only when the flag is true. Null text is sent as an empty
        // string.
        qty.tag = ControlledTextWatcher(qty) { editable: Editable?, watcherEnabled: Boolean ->
            if (watcherEnabled) {
                presenter.qtyChanged(line.id, editable?.toString() ?: "")
            }
        }
        view.findViewById<Button>(R.id.delete).setOnClickListener { presenter.deleteLine(line.id) }

        updateLineFromValues(attr1, attr2, attr3, qty, line, attrs)
        list.addView(view)
        // Posted so the scroll happens after the new row is laid out, which keeps the new row
        // visible.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    fun updateLine(line: AttributeTableLine, attrs: Int) {
        // Does nothing if no row carries this line's tag.
        list.findViewWithTag<View>(buildId(line.id))?.run {
            val attr1 = findViewById<TextView>(R.id.attr1)
            val attr2 = findViewById<TextView>(R.id.attr2)
            val attr3 = findViewById<TextView>(R.id.attr3)
            val qty = findViewById<EditText>(R.id.qty)

            updateLineFromValues(attr1, attr2, attr3, qty, line, attrs)
        }
    }

    fun removeLine(id: Int) {
        // Builds the same tag as buildId, inline.
        list.findViewWithTag<View>("${LINE}_$id")?.let(list::removeView)
    }

    fun setLineError(id: Int, show: Boolean) {
        list.findViewWithTag<View>("${LINE}_$id")?.run {
            // With show true the row gets error colours. With show false the text turns
            // colorOnPrimary and the background becomes transparent.
            val textColor = requireContext().getAttrColor(if (show) R.attr.colorOnError else R.attr.colorOnPrimary)
            val backgroundColor = if (show) {
                requireContext().getAttrColor(R.attr.colorError)
            } else Color.TRANSPARENT

            val attr1 = findViewById<TextView>(R.id.attr1)
            val attr2 = findViewById<TextView>(R.id.attr2)
            val attr3 = findViewById<TextView>(R.id.attr3)
            val qty = findViewById<EditText>(R.id.qty)

            setBackgroundColor(backgroundColor)
            // Only visible attribute cells are recoloured.
            attr1?.takeIf { it.visibility == View.VISIBLE }?.setTextColor(textColor)
            attr2?.takeIf { it.visibility == View.VISIBLE }?.setTextColor(textColor)
            attr3?.takeIf { it.visibility == View.VISIBLE }?.setTextColor(textColor)
            qty?.setTextColor(textColor)
        }
    }

    /**
     * The payload lets itemClicked and searchChanged route the answer back to this column and
     * line. SELECTION_TAG is the key updateAttributeSelections uses to find the picker.
     */
    fun selectAttributeFrom(which: Int, id: Int, attrs: List<AttributeData>) {
        GenericListDialog.newInstance(
            items = attrs,
            payload = bundleOf(
                WHICH to which,
                ID to id
            )
        ).show(childFragmentManager, SELECTION_TAG)
    }

    /**
     * Does nothing when no picker is showing.
     */
    fun updateAttributeSelections(attrs: List<AttributeData>) {
        (childFragmentManager.findFragmentByTag(SELECTION_TAG) as? GenericListDialog)?.setItems(attrs)
    }

    /**
     * Events whose payload lacks a column or line id are ignored. The presenter takes the id
     * first, then the column.
     */
    override fun itemClicked(item: AttributeData, payload: Bundle?) {
        getDataFromPayload(payload)?.let { (which, id) ->
            presenter.attributeSelected(id, which, item.id)
        }
    }

    override fun searchChanged(text: String, payload: Bundle?) {
        getDataFromPayload(payload)?.let { (which, id) ->
            presenter.searchChanged(id, which, text)
        }
    }

    /**
     * Uses -1 as the missing marker, so a stored -1 also yields null. The pair is ordered (which,
     * id).
     */
    private fun getDataFromPayload(payload: Bundle?): Pair<Int, Int>? {
        return payload?.let { bundle ->
            val which = bundle.getInt(WHICH, -1).takeIf { it != -1 } ?: return null
            val id = bundle.getInt(ID, -1).takeIf { it != -1 } ?: return null
            which to id
        }
    }

    private fun hideKeyboard() {
        // Hides the keyboard only when some view in the dialog window has focus. Any exception is
        // swallowed by tryIgnored.
        tryIgnored {
            dialog?.window?.currentFocus?.windowToken?.let { token ->
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                    token,
                    0
                )
            }
        }
    }

//region Helper methods

    private fun buildId(id: Int): String = "${LINE}_$id"

    private fun updateLineFromValues(
        attr1: TextView,
        attr2: TextView,
        attr3: TextView,
        quantity: EditText,
        line: AttributeTableLine,
        attrs: Int
    ) {

        // The number of shown columns comes from attrs. For example, attrs 2 shows the first two
        // cells and hides the third.
        attr1.setVisible(attrs >= 1)
        attr2.setVisible(attrs >= 2)
        attr3.setVisible(attrs >= 3)

        attr1.text = line.attr1?.description
        attr2.text = line.attr2?.description
        attr3.text = line.attr3?.description

        // Quantity is editable only once every shown column has a value. With attrs 2, attr1 set
        // and attr2 null, the field stays disabled. Any attrs outside 1 to 3 disables it.
        quantity.isEnabled = when (attrs) {
            1 -> line.attr1 != null
            2 -> line.attr1 != null && line.attr2 != null
            3 -> line.attr1 != null && line.attr2 != null && line.attr3 != null
            else -> false
        }

        //use line above to check before updating text, as we might be in the middle of an edit and we don't want
        // the cursor to jump at the end of the text.
        if (quantity.text?.toString() != line.qty) {
            (quantity.tag as? ControlledTextWatcher)?.text = line.qty
        }
    }

//endregion

}
