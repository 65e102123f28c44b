/*
 * Shows an editable table of quantity lines for an order item, where each line is keyed by up to
 * three attribute values. The fragment only draws the rows and passes events on: attribute taps,
 * quantity edits, add, delete and OK all go to ItemAlterCodeAttrsPresenter. The presenter changes
 * the view by calling setHeader, addLine, updateLine, removeLine, setLineError and the two
 * selection methods. Each row is found again by a tag built from its line id. Attribute choices
 * are made in a child GenericListDialog, whose payload carries the attribute slot and line id back
 * into itemClicked and searchChanged.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.app.Dialog
import android.content.Context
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
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.ui.dialog.GenericListDialog
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.textutils.ControlledTextWatcher
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter

/**
 * The fragment is the listener for its own child selection dialog, so picks and search text come
 * back here rather than going to the host.
 */
class ItemAlterCodeAttrsDialog: DialogFragment(), GenericListDialog.GenericListListener<AttributeData> {

    companion object{

        const val TAG = "ItemAlterCodeAttrsDialog"
        const val WHICH = "ItemAlterCodeAttrsDialog_which"
        const val ID = "ItemAlterCodeAttrsDialog_id"
        const val ATTRIBUTE_QUANTITIES = "AttributeQuantities"
        private const val LINE = "line"

        const val SELECTION_TAG = "ATTRIBUTE_SELECTION"

        @JvmStatic
        fun newInstance(store: OrderStore, data: CursorRow): ItemAlterCodeAttrsDialog {
            val dialog = ItemAlterCodeAttrsDialog()
            dialog.presenter.store = store
            dialog.presenter.data = data
            return dialog
        }
    }

    /**
     * Builds the row tag, for example id 7 gives "line_7". removeLine and setLineError build the
     * same string inline, so all three must stay in step.
     */
    private fun buildId(id: Int): String {
        return "${LINE}_$id"
    }

    private val translator: Translator by lazy {
        Localization
    }

    private val presenter: ItemAlterCodeAttrsPresenter = ItemAlterCodeAttrsPresenter(this)

    private lateinit var list: LinearLayout

    private lateinit var scroll: ScrollView

    private lateinit var addRow: MaterialButton

    private lateinit var qtyHeader: TextView

    private lateinit var attr1Header: TextView
    private lateinit var attr2Header: TextView
    private lateinit var attr3Header: TextView

    /**
     * Receives the dialog and the Boolean that presenter.save returns. When a listener is set,
     * save does not dismiss, so closing the dialog is left to the listener.
     */
    private var listener: ((DialogFragment, Boolean) -> Unit)? = null

    fun setOnFinishListener(listener: (DialogFragment, Boolean) -> Unit): ItemAlterCodeAttrsDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its presenter across configuration changes, since store and data
        // exist only in memory.
        retainInstance = true

        presenter.initialize()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val v: View = LayoutInflater.from(context).inflate(R.layout.dialog_item_attributes, null, false)

        setupBindings(v)
        setupListeners()

        qtyHeader.text = translator.translate("\u03a0\u03bf\u03c3\u03cc\u03c4\u03b7\u03c4\u03b1")

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(v)
            .setPositiveButton(translator.translate("OK"), null)
            .setNegativeButton(translator.translate("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7"), null)

        val dialog = builder.create()
        // The buttons were built with null handlers, and real click listeners are attached only
        // once shown, because getButton has no button before then. A click therefore does not
        // auto-dismiss, and save decides whether to close.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { save(it) }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { cancel(it) }
            // Runs on every show, after setupBindings, so the presenter can fill headers and rows
            // into bound views.
            presenter.setupView()
        }

        dialog.show()

        // Clears the window flags that stop the input method from showing, so the quantity fields
        // can raise the keyboard, which the next line asks to keep visible.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) //Clear Flags
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // The dialog takes 80% of the screen width, for example 1080 px gives 864 px.
        val width = (resources.displayMetrics.widthPixels * 0.80).toInt()

        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)

        return dialog
    }

    private fun setupBindings(v: View) {
        list = v.findViewById(R.id.list)
        scroll = v.findViewById(R.id.list_scroll)
        addRow = v.findViewById(R.id.add_row)
        qtyHeader = v.findViewById(R.id.qtyHeader)
        attr1Header = v.findViewById(R.id.attr1Header)
        attr2Header = v.findViewById(R.id.attr2Header)
        attr3Header = v.findViewById(R.id.attr3Header)
    }

    private fun setupListeners() {
        addRow.setOnClickListener {
            presenter.addRow()
        }
    }

    internal fun save(v: View) {
        hideKeyboard()
        // A null result from presenter.save keeps the dialog open. A non-null Boolean goes to the
        // listener, or the dialog simply dismisses when no listener is set.
        presenter.save()?.let {
            listener?.invoke(this, it) ?: dismiss()
        }
    }

    internal fun cancel(v: View) {
        dismiss()
    }

    /**
     * Removes every row first, so the presenter must add the lines again afterwards. An empty
     * header hides all three attribute columns, and entries past the third are ignored.
     */
    fun setHeader(header: List<String>) {
        list.removeAllViews()

        if (header.isNotEmpty()) {
            attr1Header.text = header[0]
            attr1Header.visibility = View.VISIBLE
        } else {
            attr1Header.visibility = View.GONE
        }

        if (header.size > 1) {
            attr2Header.text = header[1]
            attr2Header.visibility = View.VISIBLE
        } else {
            attr2Header.visibility = View.GONE
        }

        if (header.size > 2) {
            attr3Header.text = header[2]
            attr3Header.visibility = View.VISIBLE
        } else {
            attr3Header.visibility = View.GONE
        }
    }

    /**
     * Each handler captures line.id rather than a position, so removing other rows never redirects
     * these clicks to the wrong line.
     */
    fun addLine(line: AttributeTableLine, attrs: Int) {
        val row: View = layoutInflater.inflate(R.layout.list_item_attributes_line, list, false)
        row.tag = buildId(line.id)
        row.id = View.generateViewId()

        val attr1 = row.findViewById<TextView>(R.id.attr1)
        val attr2 = row.findViewById<TextView>(R.id.attr2)
        val attr3 = row.findViewById<TextView>(R.id.attr3)

        attr1.setOnClickListener { presenter.attributeClicked(1, line.id) }
        attr2.setOnClickListener { presenter.attributeClicked(2, line.id) }
        attr3.setOnClickListener { presenter.attributeClicked(3, line.id) }

        val qty = row.findViewById<EditText>(R.id.qty)
        qty.filters = arrayOf(DecimalInputFilter(presenter.decimals))

        // The watcher is stored in the field's tag so updateLineFromValues can write text through
        // it. qtyChanged runs only when the watcher reports itself enabled. A null editable is
        // sent as an empty string.
        qty.tag = ControlledTextWatcher(qty) {
            editable: Editable?,
            watcherEnabled: Boolean ->
            if (watcherEnabled) {
                presenter.qtyChanged(line.id, editable?.toString() ?: "")
            }
        }

        val btn = row.findViewById<Button>(R.id.delete)
        btn.setOnClickListener {
            presenter.deleteLine(line.id)
        }

        // Values and visibility are applied before the row is attached to the list.
        updateLineFromValues(attr1, attr2, attr3, qty, line, attrs)


        list.addView(row)

        // Posting waits until the new row is laid out, so the scroll reaches the true bottom.
        scroll.post {
            scroll.fullScroll(View.FOCUS_DOWN)
        }
    }

    fun updateLine(line: AttributeTableLine, attrs: Int) {
        // Does nothing when no row carries this tag, for example one already removed.
        list.findViewWithTag<View>(buildId(line.id))?.let {

            val attr1 = it.findViewById<TextView>(R.id.attr1)
            val attr2 = it.findViewById<TextView>(R.id.attr2)
            val attr3 = it.findViewById<TextView>(R.id.attr3)
            val qty = it.findViewById<EditText>(R.id.qty)

            updateLineFromValues(attr1, attr2, attr3, qty, line, attrs)
        }
    }

    fun removeLine(id: Int) {
        list.findViewWithTag<View>("${LINE}_$id")?.let {
            list.removeView(it)
        }
    }

    fun setLineError(id: Int, show: Boolean) {
        list.findViewWithTag<View>("${LINE}_$id")?.let {
            // An error row gets the error background with on-error text. Clearing gives a
            // transparent background and on-primary text.
            val textColor = requireContext().getAttrColor(if (show) R.attr.colorOnError else R.attr.colorOnPrimary)
            val backgroundColor = if (show) requireContext().getAttrColor(R.attr.colorError) else Color.TRANSPARENT

            val attr1 = it.findViewById<TextView>(R.id.attr1)
            val attr2 = it.findViewById<TextView>(R.id.attr2)
            val attr3 = it.findViewById<TextView>(R.id.attr3)
            val qty = it.findViewById<EditText>(R.id.qty)

            it.setBackgroundColor(backgroundColor)
            // Only visible attribute cells are recoloured, so hidden cells keep their previous
            // colour.
            if (attr1?.visibility == View.VISIBLE) attr1?.setTextColor(textColor)
            if (attr2?.visibility == View.VISIBLE) attr2?.setTextColor(textColor)
            if (attr3?.visibility == View.VISIBLE) attr3?.setTextColor(textColor)
            qty?.setTextColor(textColor)
        }
    }

    /**
     * which is the attribute slot (1 to 3) and id is the line id. Both travel in the payload and
     * come back through getDataFromPayload.
     */
    fun selectAttributeFrom(which: Int, id: Int, attrs: List<AttributeData>) {
        GenericListDialog.newInstance(
            attrs,
            payload = bundleOf(WHICH to which, ID to id)
        )
            .show(childFragmentManager, SELECTION_TAG)
    }

    /**
     * Finds the open selection dialog by tag and replaces its items. Nothing happens if the dialog
     * is not showing.
     */
    fun updateAttributeSelections(attrs: List<AttributeData>) {
        (childFragmentManager.findFragmentByTag(SELECTION_TAG) as? GenericListDialog)?.setItems(items = attrs)
    }

    override fun itemClicked(item: AttributeData, payLoad: Bundle?) {
        // The pair is (which, id), so the presenter receives the line id first and the slot
        // second.
        getDataFromPayload(payLoad)?.let { data ->
            presenter.attributeSelected(data.second, data.first, item.id)
        }
    }

    override fun searchChanged(text: String, payLoad: Bundle?) {
        getDataFromPayload(payLoad)?.let { data ->
            presenter.searchChanged(data.second, data.first, text)
        }
    }

    /**
     * -1 is the default for missing keys, so a stored -1 also counts as missing. A bundle with
     * WHICH=2 and ID=5 gives Pair(2, 5), and a null bundle gives null.
     */
    private fun getDataFromPayload(payLoad: Bundle?): Pair<Int, Int>? {
        payLoad?.let { bundle ->
            bundle.getInt(WHICH, -1).takeIf { it != -1 }?.let { nonNullWhich ->
                bundle.getInt(ID, -1).takeIf { it != -1 }?.let { nonNullId ->
                    return nonNullWhich to nonNullId
                }
            }
            return null
        }
        return null
    }

    /**
     * attrs is the number of attribute columns in use. The quantity is enabled only when every
     * shown attribute is chosen. For example, attrs=2 with attr2 null disables it, and attrs of 0
     * or more than 3 always disables it.
     */
    private fun updateLineFromValues(attr1: TextView, attr2: TextView, attr3: TextView, qty: EditText, line: AttributeTableLine, attrs: Int) {
        attr1.visibility = if (attrs >= 1) View.VISIBLE else View.GONE
        attr2.visibility = if (attrs >= 2) View.VISIBLE else View.GONE
        attr3.visibility = if (attrs >= 3) View.VISIBLE else View.GONE

        attr1.text = line.attr1?.description
        attr2.text = line.attr2?.description
        attr3.text = line.attr3?.description

        qty.isEnabled = when (attrs) {
            1 -> line.attr1 != null
            2 -> line.attr1 != null && line.attr2 != null
            3 -> line.attr1 != null && line.attr2 != null && line.attr3 != null
            else -> false
        }

        // Text that already matches is not rewritten, so updating the row the user is typing in
        // leaves the field as it is.
        if (qty.text?.toString() != line.qty) {
            (qty.tag as? ControlledTextWatcher)?.text = line.qty
        }
    }

    private fun hideKeyboard() {
        // Any exception while hiding the keyboard is swallowed. Nothing happens when no view has
        // focus or the view has no window token.
        tryIgnored {
            dialog?.window?.currentFocus?.let { v ->
                val token = v.windowToken ?: return@let
                context?.getSystemService(Context.INPUT_METHOD_SERVICE)?.let { imm ->
                    (imm as? InputMethodManager)?.hideSoftInputFromWindow(token, 0)
                }
            }
        }
    }
}
