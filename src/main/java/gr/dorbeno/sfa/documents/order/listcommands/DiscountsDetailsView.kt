/*
 * Shows a dialog that lists the discounts of one order line, lets the user edit percent or value
 * for the editable discount types, and steps through every line the store holds. Each discount is
 * a table row of EditTexts tagged "<discountTypeId>|p", "|v" or "|vat". Typing into a percent or
 * value field runs a GenericTextWatcher, which writes the entry into the line's discount data,
 * asks the OrderStore to recalculate through notifyListeners, then copies the store's results back
 * into the other fields with updateTextsFromStore. Watchers are detached around every programmatic
 * setText so these refreshes don't re-enter the watcher chain. newInstance must set store, data
 * and the item list before the dialog is created, because onCreateDialog reads them at once.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.bigDecimalFromObject
import gr.dorbeno.sfa.utils.order.DiscountType
import gr.dorbeno.sfa.utils.store.ChangeType
import gr.dorbeno.sfa.utils.store.StoreItem
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails

import java.math.BigDecimal

import kotlin.jvm.JvmStatic

/**
 * Fragment state is passed through plain fields set in newInstance, not through an arguments
 * bundle, so the fragment is only usable when built by newInstance.
 */
class DiscountsDetailsView : DialogFragment() {

    /**
     * Cursor row of the line on screen; every navigation method replaces it, and all store lookups
     * (getOrderItemFromData, getStoreItemData) go through it.
     */
    private lateinit var data: CursorRow
    private lateinit var store: OrderStore
    private var currentItem: OrderStoreItem? = null
    /**
     * readOnly, extraDiscs and itemDiscAllowed are fixed by newInstance and combine in
     * createRowForDiscount and isDiscountEditable to decide which fields accept input.
     */
    private var readOnly = false
    private var extraDiscs = false
    private var itemDiscAllowed = false
    /**
     * Discount data of the shown line; insertOrUpdateStoreDiscount looks up existing entries here,
     * so navigation must reassign it together with data or edits would land on the previous line.
     */
    private var discountDetails: LineDiscountData? = null
    /**
     * Field references are looked up again by tag on each addRowsToTable, because the table is
     * rebuilt and the old views are discarded; a reference is null when the line's table has no
     * row for that tag.
     */
    private var custItemDiscountPercent: EditText? = null
    private var custItemDiscountValue: EditText? = null
    private var custItemDiscountVat: EditText? = null
    private var extra1DiscPer: EditText? = null
    private var extra1DiscVal: EditText? = null
    private var extra1DiscVat: EditText? = null
    private var extra2DiscPer: EditText? = null
    private var extra2DiscVal: EditText? = null
    private var extra2DiscVat: EditText? = null
    private var itemDiscountPercent: EditText? = null
    private var itemDiscountValue: EditText? = null
    private var itemDiscountVat: EditText? = null
    /**
     * One watcher per editable percent or value field, kept as fields so removeAllWatchers and
     * addAllWatchers can detach and reattach the exact instances; VAT fields get none because they
     * are never editable.
     */
    private var itemDiscountPercentWatcher: GenericTextWatcher? = null
    private var itemDiscountValueWatcher: GenericTextWatcher? = null
    private var custItemDiscountPercentWatcher: GenericTextWatcher? = null
    private var custItemDiscountValueWatcher: GenericTextWatcher? = null
    private var extra1PercentWatcher: GenericTextWatcher? = null
    private var extra1ValueWatcher: GenericTextWatcher? = null
    private var extra2PercentWatcher: GenericTextWatcher? = null
    private var extra2ValueWatcher: GenericTextWatcher? = null
    private lateinit var tableLayout: TableLayout
    /**
     * Set by any store edit or removal; the OK button notifies the store only when it is true. It
     * is reset only once, when the dialog is built, not on navigation.
     */
    private var applyChanges: Boolean = false
    private lateinit var clickListener: View.OnClickListener
    private lateinit var next: Button
    /**
     * Snapshot taken in newInstance; navigation order and the displayed line number both come from
     * positions in this list.
     */
    private lateinit var storedItems: ArrayList<StoreItem>
    private lateinit var previous: Button
    private lateinit var moveToFirst: Button
    private lateinit var moveToLast: Button
    private lateinit var lineDescription: TextView
    private val translator: Translator by lazy(DiscountsDetailsViewTranslatorClosure2)
    private lateinit var loading: View

    /**
     * Base used to turn a typed discount value into a percent; set from AfterDiscNetValue when a
     * line is shown and lowered by the extra-discount clear buttons.
     */
    private var currentGrossValue: BigDecimal = BigDecimal.ZERO
    /**
     * Copy of the base taken when the line is shown, restored whenever a value field is emptied.
     */
    private var initialNetValue: BigDecimal = BigDecimal.ZERO

    /**
     * Discount type ids, resolved lazily and compared with LineDiscountDetails.discountTypeId to
     * choose editable rows, dummy rows and remove buttons.
     */
    private val extra1: Int by lazy(DiscountsDetailsViewExtra1Closure2)
    private val extra2: Int by lazy(DiscountsDetailsViewExtra2Closure2)
    private val itemDiscount: Int by lazy(DiscountsDetailsViewItemDiscountClosure2)
    private val custItemDiscount: Int by lazy(DiscountsDetailsViewCustItemDiscountClosure2)
    private lateinit var alertDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the fields assigned by newInstance
        // are not lost when the activity is recreated.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // alertDialog is lateinit, so this depends on onCreateDialog having assigned it before the
        // view is created.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Inflated with no parent because the AlertDialog builder supplies the container through
        // setView.
        val view = LayoutInflater.from(this.context).inflate(R.layout.dialog_document_discount_details, null, false)

        tableLayout = view.findViewById(R.id.table)
        next = view.findViewById(R.id.button_forward)
        previous = view.findViewById(R.id.button_back)
        moveToFirst = view.findViewById(R.id.button_moveFirst)
        moveToLast = view.findViewById(R.id.button_moveLast)
        lineDescription = view.findViewById(R.id.line_description)
        loading = view.findViewById(R.id.loading)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        // Each navigation button redraws the table for another line without closing the dialog.
        previous.setOnClickListener { v: View? -> previousLine() }
        next.setOnClickListener { v: View? -> nextLine() }
        moveToFirst.setOnClickListener { v: View? -> moveToFirstLine() }
        moveToLast.setOnClickListener { v: View? -> moveToLastLine() }

        if (discountDetails == null) {
            discountDetails = LineDiscountData()
        }

        // The line the dialog opened for is looked up from data, and its discount data becomes the
        // working set.
        val orderStoreItem = store.getOrderItemFromData(data)
        discountDetails = orderStoreItem.lineDiscountData
        // When nothing was changed the dialog is simply dismissed; otherwise listeners are told
        // the line changed.
        builder.setPositiveButton("OK") { di, i ->
            if (applyChanges)
                store.notifyListeners(ChangeType.CHANGE, orderStoreItem.data)
            else
                dismiss()
        }

        // Shared by the remove buttons, whose tags end in "|btn"; it must exist before
        // addRowsToTable, which attaches it to each button.
        clickListener = View.OnClickListener { view1 ->
            when (view1.tag.toString()) {
                EXTRA_1_CLEAR -> {
                    // remove the watchers to prevent unnecessary calculations...
                    removeAllWatchers()
                    // set the percent, value and vat fields empty
                    tableLayout.findViewWithTag<EditText>(EXTRA_1_PERCENT).setText("")
                    tableLayout.findViewWithTag<EditText>(EXTRA_1_VALUE).setText("")
                    tableLayout.findViewWithTag<EditText>(EXTRA_1_VAT).setText("")

                    // Clearing the first extra discount resets the base to the line's full
                    // TotalGrossValue.
                    currentGrossValue = store.getItemFromData(data).data["TotalGrossValue"].bigDecimalFromObject(2)
                    // Runs with watchers detached, so the emptied fields above and the refresh
                    // inside this call trigger no recalculation.
                    removeDiscountFromItem(extra1)

                    // Watchers go back on only after all programmatic text changes are done.
                    addAllWatchers()
                }
                EXTRA_2_CLEAR -> {
                    // we need to remove the watchers
                    removeAllWatchers()
                    tableLayout.findViewWithTag<EditText>(EXTRA_2_PERCENT).setText("")
                    tableLayout.findViewWithTag<EditText>(EXTRA_2_VALUE).setText("")
                    tableLayout.findViewWithTag<EditText>(EXTRA_2_VAT).setText("")
                    // The first extra discount's value still counts, so it is read to lower the
                    // base for the second.
                    val extraValue = tableLayout.findViewWithTag<EditText>(EXTRA_1_VALUE)?.text?.toString()

                    // For example, TotalGrossValue 100.00 with an extra1 value of 10.00 leaves a
                    // base of 90.00; an empty extra1 value leaves the full 100.00.
                    currentGrossValue = if (extraValue.isNullOrEmpty())
                        store.getItemFromData(data).data["TotalGrossValue"].bigDecimalFromObject(2)
                    else {
                        store.getItemFromData(data).data["TotalGrossValue"].bigDecimalFromObject(2)
                                .subtract(extraValue.bigDecimalFromObject(2)
                                )
                    }
                    removeDiscountFromItem(extra2)
                    addAllWatchers()
                }
            }
        }

        alertDialog = builder.create()
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Must follow the clickListener assignment, since the rows it builds attach that listener
        // to their remove buttons.
        addRowsToTable(orderStoreItem)
        disableNavigationButtons()
        // Building the table causes no store edits, but this keeps the OK button from notifying
        // unless the user changes something.
        applyChanges = false
        return alertDialog
    }

    private fun disableNavigationButtons() {
        // Navigation is disabled only when the store holds exactly one line.
        if(storedItems.size == 1) {
            previous.isEnabled = false
            next.isEnabled = false
            moveToFirst.isEnabled = false
            moveToLast.isEnabled = false
        }
    }

    private fun nextLine() {

        // currentItem records the line reached by navigation. Before any navigation, the position comes
        // from the line the dialog was opened for.
        var index = if(currentItem != null)
            storedItems.indexOf(currentItem!!)
        else
            storedItems.indexOf(store.getOrderItemFromData(this.data))
        // Wraps around: with three lines, index 2 goes back to 0. An index of -1 (line not found)
        // moves to 0.
        if (index < storedItems.size - 1) index++
        else index = 0
        // The store item is fetched afresh from the row's cursor data, and data, discountDetails
        // and currentItem all follow it.
        val item = store.getOrderItemFromData(storedItems[index].data.mData)
        this.data = item.data.mData
        this.discountDetails = item.lineDiscountData
        currentItem = store.getOrderItemFromData(storedItems[index].data.mData)
        addRowsToTable(item)
    }

    /**
     * Mirror of nextLine; the same lookup decides the starting position.
     */
    private fun previousLine() {
        var index = if(currentItem != null)
            storedItems.indexOf(currentItem!!)
        else
            storedItems.indexOf(store.getOrderItemFromData(this.data))
        val lastIndex = storedItems.size - 1
        // Index 0 and an unfound line (-1) both wrap to the last line; with three lines, index 1
        // goes to 0.
        if (index in 1..lastIndex) index--
        else index = lastIndex
        val item = store.getOrderItemFromData(storedItems[index].data.mData)
        this.data = item.data.mData
        this.discountDetails = item.lineDiscountData
        currentItem = store.getOrderItemFromData(storedItems[index].data.mData)
        addRowsToTable(item)

    }

    /**
     * Jumps to the first stored line, updating the same three fields as the other navigation
     * methods.
     */
    private fun moveToFirstLine() {
        val item = store.getOrderItemFromData(storedItems[0].data.mData)
        this.data = item.data.mData
        this.discountDetails = item.lineDiscountData
        currentItem = store.getOrderItemFromData(storedItems[0].data.mData)
        addRowsToTable(item)
    }

    /**
     * Jumps to the last stored line; the list is assumed non-empty here.
     */
    private fun moveToLastLine() {
        val index = storedItems.size - 1
        val item = store.getOrderItemFromData(storedItems[index].data.mData)
        this.data = item.data.mData
        this.discountDetails = item.lineDiscountData
        currentItem = store.getOrderItemFromData(storedItems[index].data.mData)
        addRowsToTable(item)
    }

    /**
     * Rebuilds the whole table for one line: header, one row per existing discount, blank rows for
     * missing extras, then watchers on the new fields.
     */
    private fun addRowsToTable(storeItem: OrderStoreItem) {
        tableLayout.removeAllViews()
        // For example, an AfterDiscNetValue of 120.00 becomes both the percent base and the
        // restore value for this line.
        currentGrossValue = storeItem.data["AfterDiscNetValue"].bigDecimalFromObject(2)
        initialNetValue = currentGrossValue
        val discounts = storeItem.lineDiscountData
        // One-based position in storedItems; a line missing from the list shows as 0.
        val lineNumber = (storedItems.indexOf(storeItem) + 1).toString()
        val code = storeItem.data["Code"].toString()
        val desc = storeItem.data["Description"].toString()
        lineDescription.text = translator.translate("Γραμμής %s - %s - %s", lineNumber, code, desc)
        // Checked before rows are added so that each extra discount appears once, as a real row or
        // as a blank one.
        val containsExtra1 = discounts.discountDetails.containsKey(extra1)
        val containsExtra2 = discounts.discountDetails.containsKey(extra2)

        tableLayout.addView(createRowTitles())
        // Existing discounts are shown in the order set by the comparator closure.
        for (details in discounts.discountDetails.values().sortedWith(DiscountsDetailsViewAddRowsToTableInlinedSortedByClosure<LineDiscountDetails>())) {
            val row = createRowForDiscount(details, true)
            tableLayout.addView(row)
        }

        // add empty rows for the extra discounts the line doesn't have yet
        if (!containsExtra1) {
            // Blank extra rows accept input only when extra discounts are allowed, but they still
            // get a remove button unless readOnly.
            val row = createRowForDiscount(createDummyDiscountLine(extra1), extraDiscs)
            tableLayout.addView(row)
        }
        if (!containsExtra2) {
            val row = createRowForDiscount(createDummyDiscountLine(extra2), extraDiscs)
            tableLayout.addView(row)
        }

        // Watchers are attached after every row exists and after the initial setText calls, so
        // filling the table triggers no recalculation.
        itemDiscountPercent = tableLayout.findViewWithTag(ITEM_DISCOUNT_PERCENT)

        if (itemDiscountPercent != null) {
            itemDiscountPercentWatcher = GenericTextWatcher(ITEM_DISCOUNT_PERCENT)
            itemDiscountPercent!!.addTextChangedListener(itemDiscountPercentWatcher)
        }
        itemDiscountValue = tableLayout.findViewWithTag(ITEM_DISCOUNT_VALUE)
        if (itemDiscountValue != null) {
            itemDiscountValueWatcher = GenericTextWatcher(ITEM_DISCOUNT_VALUE)
            itemDiscountValue!!.addTextChangedListener(itemDiscountValueWatcher)
        }
        // VAT fields are kept only so emptied percent or value fields can blank them too.
        itemDiscountVat = tableLayout.findViewWithTag(ITEM_DISCOUNT_VAT)

        custItemDiscountPercent = tableLayout.findViewWithTag(CUSTOMER_ITEM_DISCOUNT_PERCENT)

        if (custItemDiscountPercent != null) {
            custItemDiscountPercentWatcher = GenericTextWatcher(CUSTOMER_ITEM_DISCOUNT_PERCENT)
            custItemDiscountPercent!!.addTextChangedListener(custItemDiscountPercentWatcher)
        }

        custItemDiscountValue = tableLayout.findViewWithTag(CUSTOMER_ITEM_DISCOUNT_VALUE)
        if (custItemDiscountValue != null) {
            custItemDiscountValueWatcher = GenericTextWatcher(CUSTOMER_ITEM_DISCOUNT_VALUE)
            custItemDiscountValue!!.addTextChangedListener(custItemDiscountValueWatcher)
        }
        custItemDiscountVat = tableLayout.findViewWithTag(CUSTOMER_ITEM_DISCOUNT_VAT)

        extra1DiscPer = tableLayout.findViewWithTag(EXTRA_1_PERCENT)

        if (extra1DiscPer != null) {
            extra1PercentWatcher = GenericTextWatcher(EXTRA_1_PERCENT)
            extra1DiscPer!!.addTextChangedListener(extra1PercentWatcher)
        }

        extra1DiscVal = tableLayout.findViewWithTag(EXTRA_1_VALUE)
        if (extra1DiscVal != null) {
            extra1ValueWatcher = GenericTextWatcher(EXTRA_1_VALUE)
            extra1DiscVal!!.addTextChangedListener(extra1ValueWatcher)
        }
        extra1DiscVat = tableLayout.findViewWithTag(EXTRA_1_VAT)

        extra2DiscPer = tableLayout.findViewWithTag(EXTRA_2_PERCENT)

        if (extra2DiscPer != null) {
            extra2PercentWatcher = GenericTextWatcher(EXTRA_2_PERCENT)
            extra2DiscPer!!.addTextChangedListener(extra2PercentWatcher)
        }

        extra2DiscVal = tableLayout.findViewWithTag(EXTRA_2_VALUE)
        if (extra2DiscVal != null) {
            extra2ValueWatcher = GenericTextWatcher(EXTRA_2_VALUE)
            extra2DiscVal!!.addTextChangedListener(extra2ValueWatcher)
        }
        extra2DiscVat = tableLayout.findViewWithTag(EXTRA_2_VAT)
    }

    /**
     * Builds one row of title, percent, value and VAT; the tags set here are the only link between
     * fields and discount types.
     */
    private fun createRowForDiscount(discount: LineDiscountDetails, extraDiscountsAreEnabled: Boolean): TableRow {
        val row = TableRow(activity)
        row.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT)

        val col0 = TextView(context)
        col0.setTypeface(null, Typeface.BOLD)
        col0.text = getDiscountTitle(discount)
        // Percent and value are editable only for an editable type, outside read-only mode, and
        // when the caller allows it.
        var focusable = isDiscountEditable(discount.discountTypeId) && !readOnly && extraDiscountsAreEnabled
        val col1 = EditText(context)
        // Missing amounts show as empty text rather than "null".
        col1.setText(discount.discountPercent?.toString() ?: "")
        col1.isFocusable = focusable
        col1.isClickable = focusable
        col1.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        val col2 = EditText(context)
        col2.setText(discount.discountValue?.toString() ?: "")
        col2.isFocusable = focusable
        col2.isClickable = focusable
        col2.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        val col3 = EditText(context)
        col3.setText(discount.discountVATValue?.toString() ?: "")
        // VAT is always display-only; its content comes from the store.
        col3.isFocusable = false
        col3.isClickable = false
        col3.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        // Tag scheme "<typeId>|p", "|v", "|vat"; the companion constants and the parsing in
        // updateTextsFromStore depend on this exact format.
        col1.tag = discount.discountTypeId.toString() + "|p"
        col2.tag = discount.discountTypeId.toString() + "|v"
        col3.tag = discount.discountTypeId.toString() + "|vat"

        row.addView(col0)
        row.addView(col1)
        row.addView(col2)
        row.addView(col3)

        // Only the two extra discount types get a remove button, and never in read-only mode.
        if (!readOnly && (discount.discountTypeId == extra1 || discount.discountTypeId == extra2)) {
            val btnRemove = ImageButton(context)
            btnRemove.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_clear)
            btnRemove.setOnClickListener(clickListener)
            btnRemove.tag = discount.discountTypeId.toString() + "|btn"
            row.addView(btnRemove)
        }

        return row
    }

    /**
     * Header row of TextViews only, so updateTextsFromStore, which looks only at EditTexts, skips
     * it.
     */
    private fun createRowTitles(): TableRow {
        val row = TableRow(activity)
        row.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT)

        val col0 = TextView(context)
        col0.setTypeface(null, Typeface.BOLD)
        col0.text = translator.translate("Τύπος")
        col0.gravity = (Gravity.CENTER_HORIZONTAL)

        val col1 = TextView(context)
        col1.setTypeface(null, Typeface.BOLD)
        col1.text = translator.translate("Ποσοστό (%)")
        col1.gravity = (Gravity.CENTER_HORIZONTAL)

        val col2 = TextView(context)
        col2.setTypeface(null, Typeface.BOLD)
        col2.text = translator.translate("Αξία (€)")
        col2.gravity = (Gravity.CENTER_HORIZONTAL)

        val col3 = TextView(context)
        col3.setTypeface(null, Typeface.BOLD)
        col3.text = translator.translate("ΦΠΑ (€)")
        col3.gravity = (Gravity.CENTER_HORIZONTAL)

        row.addView(col0)
        row.addView(col1)
        row.addView(col2)
        row.addView(col3)

        return row
    }

    /**
     * Placeholder for an extra discount the line lacks; only the type id is set here, and it is
     * never put in the store.
     */
    private fun createDummyDiscountLine(discountTypeId: Int): LineDiscountDetails {
        val details = LineDiscountDetails()
        details.discountTypeId = discountTypeId

        return details
    }

    /**
     * Extra discounts are always editable here; item and customer-item discounts only when the
     * line allows user discounts.
     */
    private fun isDiscountEditable(discountKind: Int): Boolean {
        return when {
            discountKind == extra1 || discountKind == extra2 -> true
            discountKind == itemDiscount && itemDiscAllowed -> true
            discountKind == custItemDiscount && itemDiscAllowed -> true
            else -> false
        }
    }

    /**
     * Percent = value × 100 / base, rounded half up, with the scale of the product. For example, a
     * parsed 15.00 over 200.00 gives 1500.00 / 200.00 = 7.50.
     */
    private fun calculateDiscountPercent(discountType: Int, discount: String?, grossValue: BigDecimal): BigDecimal {

        // A zero base returns zero instead of dividing, which would throw.
        return if (grossValue.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO
        else discount.bigDecimalFromObject(2).multiply(BigDecimal(100)).divide(grossValue, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * discountKind records which field drove the entry: 1 when typed as a percent, 2 when typed as
     * a value.
     */
    private fun insertOrUpdateStoreDiscount(percent: BigDecimal, value: BigDecimal, discountType: Int, discountKind: Int) {
        applyChanges = true
        // Existing entries are found in discountDetails, the data of the line on screen.
        val details = discountDetails?.discountDetails?.get(discountType)

            // An existing entry is changed in place, so the store sees the edit on its next
            // recalculation.
            if(details != null) {
                details.discountPercent = percent
                details.discountValue = value
                // VAT is zeroed when percent or value is zero, otherwise cleared to null; the
                // later refresh shows whatever the store holds after recalculating.
                details.discountVATValue = if(percent == BigDecimal.ZERO || value == BigDecimal.ZERO) BigDecimal.ZERO else null
                details.discountKind = discountKind
            } else {
                val newDetails = LineDiscountDetails()
                newDetails.discountPercent = percent
                newDetails.discountValue = value
                newDetails.discountTypeId = discountType
                newDetails.discountKind = discountKind
                val storeItem = store.getOrderItemFromData(data)
                storeItem.lineDiscountData.discountDetails.put(discountType, newDetails)
            }
    }

    /**
     * Drops the discount type from the line, has the store recalculate, then refreshes every
     * field.
     */
    private fun removeDiscountFromItem(discountType: Int) {
        applyChanges = true
        val storeItem = store.getOrderItemFromData(data)
        storeItem.lineDiscountData.discountDetails.remove(discountType)
        store.notifyListeners(ChangeType.CHANGE, data.getStoreItemData())
        // Null excludes no field, since no EditText caused this change; fields of the removed type
        // stay as the caller left them because the store has no entry for them.
        updateTextsFromStore(null)
    }

    /**
     * Copies percent, value and VAT from the store into every tagged EditText except the one that
     * caused the change, so the text being typed is not overwritten.
     */
    private fun updateTextsFromStore(edittextCausedTheChange: EditText?) {
        loading.visibility = View.VISIBLE
        // Polls every 100 ms until the store stops working, so the values read below include its
        // recalculation.
        while (true) {
            if (store.isWorking) {
                Thread.sleep(100)
            } else {
                break
            }
        }
        loading.visibility = View.GONE

        // An empty exclusion matches no tag, so all fields are refreshed.
        val exclude = edittextCausedTheChange?.tag?.toString() ?: ""

        for (tableRowIndex in 0 until tableLayout.childCount) {
            // Every child of the table is a TableRow built by addRowsToTable.
            val tableRow = tableLayout.getChildAt(tableRowIndex) as TableRow

            for (editTextIndex in 0 until tableRow.childCount) {
                val child = tableRow.getChildAt(editTextIndex)
                if (child is EditText) {
                    val editText = child
                    if (editText.tag != null) {
                        val editTextTag = editText.tag.toString()
                        // Only tags containing '|' are parsed; a prefix that is not a number is
                        // skipped by toIntOrNull.
                        if (editTextTag.indexOf('|') != -1 && exclude != editTextTag) {
                            val discountTypeId = editTextTag.indexOf('|').let {
                                editTextTag.substring(0, it).toIntOrNull()
                            }

                            if (discountTypeId != null) {
                                val discountDetails = store.getOrderItemFromData(data).lineDiscountData.discountDetails
                                val details = discountDetails[discountTypeId]

                                if (details != null) {
                                    // Suffix "p" maps to percent, "v" to value, anything else (the
                                    // "vat" suffix) to VAT; types absent from the store leave
                                    // their fields unchanged.
                                    val columnType = editTextTag.substring(editTextTag.indexOf('|') + 1)
                                    editText.setText(when {
                                        columnType.equals("p", ignoreCase = true) ->
                                            details.discountPercent?.toString() ?: ""
                                        columnType.equals("v", ignoreCase = true) ->
                                            details.discountValue?.toString() ?: ""
                                        else -> details.discountVATValue?.toString() ?: ""
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Known types use the translated enum description; unknown ones are first looked up in the
     * EnumValues table.
     */
    private fun getDiscountTitle(discount: LineDiscountDetails): String {
        var description: String? = null
        val enumVal = DiscountType.fromInt(discount.discountTypeId)

        // DiscountType.NONE marks a type id without an enum entry, so the database description is
        // tried.
        if (enumVal == DiscountType.NONE) {
            val query = ("SELECT Description \n"
                    + "  FROM EnumValues \n"
                    + "  WHERE EnumId='glx_centdisctype' AND Value='" + discount.discountTypeId + "'")
            description = SingleLineQueryResult().executeQuery(query).string
        }

        // Used when the type is known or the query found no description.
        if (description == null) {
            description = translator.translate(enumVal.description)
        }

        return description
    }

    /**
     * Reacts to an edit of one percent or value field, identified by its tag; only
     * afterTextChanged does any work.
     */
    private inner class GenericTextWatcher internal constructor(private val tag: String) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Every later setText in this chain would otherwise fire the watchers again and
            // recalculate repeatedly.
            removeAllWatchers() // first remove all the watchers

            // After the branch below stores the entry, the store is notified, every field but this
            // one is refreshed from it, and all watchers are reattached.
            val value = s?.toString() ?: ""

            when (tag) {
                ITEM_DISCOUNT_PERCENT -> {
                    safelyAddWatcher(tag, itemDiscountPercentWatcher)

                    // A typed percent is stored with a zero value, leaving the value for the
                    // store's recalculation.
                    if (!TextUtils.isEmpty(value)) { // if value is not empty, update discounts in the store
                        insertOrUpdateStoreDiscount(value.bigDecimalFromObject(2),
                                BigDecimal.ZERO, itemDiscount, 1 /* 1 -> from percent*/)
                    } else {
                        // percent is empty, so leave the value and vat empty too
                        itemDiscountValue?.setText("")
                        itemDiscountVat?.setText("")
                        // reset the discount in the store
                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, itemDiscount, 1)
                    }

                    safelyRemoveWatcher(tag, itemDiscountPercentWatcher)
                }
                ITEM_DISCOUNT_VALUE -> {
                    safelyAddWatcher(tag, itemDiscountValueWatcher)
                    // A typed value is stored together with its percent of currentGrossValue, e.g.
                    // 15.00 on a base of 200.00 stores 7.50.
                    if (!TextUtils.isEmpty(value)) {
                        // if value is not empty, calculate the percent
                        insertOrUpdateStoreDiscount(
                                calculateDiscountPercent(itemDiscount, value, currentGrossValue),
                                value.bigDecimalFromObject(2), itemDiscount, 2)
                    } else {
                        // set all edit texts contents to empty
                        itemDiscountPercent?.setText("")
                        itemDiscountVat?.setText("")
                        // Emptying a value restores the base the line was shown with, undoing any
                        // lowering by a clear button.
                        currentGrossValue = initialNetValue

                        // reset the discount value
                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, itemDiscount, 2)
                    }
                    safelyRemoveWatcher(tag, itemDiscountValueWatcher)
                }
                // the same behavior applies for the other discounts
                CUSTOMER_ITEM_DISCOUNT_PERCENT -> {
                    safelyAddWatcher(tag, custItemDiscountPercentWatcher)

                    // Same percent handling as the item discount, for the customer-item discount
                    // type.
                    if (!TextUtils.isEmpty(value)) {
                        insertOrUpdateStoreDiscount(value.bigDecimalFromObject(2),
                                BigDecimal.ZERO, custItemDiscount, 1)
                    } else {
                        custItemDiscountValue?.setText("")
                        custItemDiscountVat?.setText("")

                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, custItemDiscount, 1)
                    }

                    safelyRemoveWatcher(tag, custItemDiscountPercentWatcher)
                }
                CUSTOMER_ITEM_DISCOUNT_VALUE -> {
                    safelyAddWatcher(tag, custItemDiscountValueWatcher)

                    // Same value handling as the item discount, using the customer-item type for
                    // the percent calculation.
                    if (!TextUtils.isEmpty(value)) {
                        insertOrUpdateStoreDiscount(
                                calculateDiscountPercent(custItemDiscount, value, currentGrossValue),
                                value.bigDecimalFromObject(2), custItemDiscount, 2)
                    } else {
                        custItemDiscountPercent?.setText("")
                        custItemDiscountVat?.setText("")
                        currentGrossValue = initialNetValue

                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, custItemDiscount, 2)
                    }
                    safelyRemoveWatcher(tag, custItemDiscountValueWatcher)
                }
                EXTRA_1_PERCENT -> {
                    safelyAddWatcher(tag, extra1PercentWatcher)
                    // Extra discount 1 follows the same percent rules; emptying it stores zeros
                    // rather than removing the entry.
                    if (!TextUtils.isEmpty(value)) {
                        insertOrUpdateStoreDiscount(value.bigDecimalFromObject(2),
                                BigDecimal.ZERO, extra1, 1)
                    } else {
                        extra1DiscVal?.setText("")
                        extra1DiscVat?.setText("")

                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, extra1, 1)
                    }
                    safelyRemoveWatcher(tag, extra1PercentWatcher)
                }
                EXTRA_1_VALUE -> {
                    safelyAddWatcher(tag, extra1ValueWatcher)
                    // For extra discount 1 the base may be lowered only by the clear buttons;
                    // otherwise it is the line's AfterDiscNetValue.
                    if (!TextUtils.isEmpty(value)) {
                        insertOrUpdateStoreDiscount(
                                calculateDiscountPercent(extra1, value, currentGrossValue),
                                value.bigDecimalFromObject(2), extra1, 2)
                    } else {
                        extra1DiscPer?.setText("")
                        extra1DiscVat?.setText("")
                        currentGrossValue = initialNetValue

                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, extra1, 2)
                    }
                    safelyRemoveWatcher(tag, extra1ValueWatcher)
                }
                EXTRA_2_PERCENT -> {
                    safelyAddWatcher(tag, extra2PercentWatcher)
                    // Extra discount 2 percent handling, identical apart from its type.
                    if (!TextUtils.isEmpty(value)) {
                        insertOrUpdateStoreDiscount(value.bigDecimalFromObject(2),
                                BigDecimal.ZERO, extra2, 1)
                    } else {
                        extra2DiscVal?.setText("")
                        extra2DiscVat?.setText("")

                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, extra2, 1)
                    }
                    safelyRemoveWatcher(tag, extra2PercentWatcher)
                }
                EXTRA_2_VALUE -> {
                    safelyAddWatcher(tag, extra2ValueWatcher)

                    // Extra discount 2 value handling; after a clear of extra 2 the base excludes
                    // extra 1's value.
                    if (!TextUtils.isEmpty(value)) {
                        insertOrUpdateStoreDiscount(
                                calculateDiscountPercent(extra2, value, currentGrossValue),
                                value.bigDecimalFromObject(2), extra2, 2)
                    } else {
                        extra2DiscPer?.setText("")
                        extra2DiscVat?.setText("")
                        currentGrossValue = initialNetValue

                        insertOrUpdateStoreDiscount(BigDecimal.ZERO, BigDecimal.ZERO, extra2, 2)
                    }
                    safelyRemoveWatcher(tag, extra2ValueWatcher)
                }
            }

            // notify the store so it recalculates the line:
            store.notifyListeners(ChangeType.CHANGE, data.getStoreItemData())

            // update the texts from current store data
            updateTextsFromStore(tableLayout.findViewWithTag(tag))

            // add the watchers back
            addAllWatchers()
        }
    }

    /**
     * Tolerates a missing field, since a line's table may lack a row for the given tag.
     */
    private fun safelyRemoveWatcher(tag: String, watcher: GenericTextWatcher?) {
        val editText = tableLayout.findViewWithTag<EditText>(tag)
        editText?.removeTextChangedListener(watcher)
    }

    /**
     * Tolerates a missing field for the same reason as safelyRemoveWatcher.
     */
    private fun safelyAddWatcher(tag: String, watcher: GenericTextWatcher?) {
        val editText = tableLayout.findViewWithTag<EditText>(tag)
        editText?.addTextChangedListener(watcher)
    }

    /**
     * Must be called before any programmatic setText on tagged fields, and paired with
     * addAllWatchers afterwards.
     */
    private fun removeAllWatchers() {
        // remove all the watchers
        safelyRemoveWatcher(ITEM_DISCOUNT_PERCENT, itemDiscountPercentWatcher)
        safelyRemoveWatcher(ITEM_DISCOUNT_VALUE, itemDiscountValueWatcher)

        safelyRemoveWatcher(CUSTOMER_ITEM_DISCOUNT_PERCENT, custItemDiscountPercentWatcher)
        safelyRemoveWatcher(CUSTOMER_ITEM_DISCOUNT_VALUE, custItemDiscountValueWatcher)

        safelyRemoveWatcher(EXTRA_1_PERCENT, extra1PercentWatcher)
        safelyRemoveWatcher(EXTRA_1_VALUE, extra1ValueWatcher)

        safelyRemoveWatcher(EXTRA_2_PERCENT, extra2PercentWatcher)
        safelyRemoveWatcher(EXTRA_2_VALUE, extra2ValueWatcher)
    }

    /**
     * Reattaches each stored watcher to the field currently holding its tag.
     */
    private fun addAllWatchers() {
        safelyAddWatcher(ITEM_DISCOUNT_PERCENT, itemDiscountPercentWatcher)
        safelyAddWatcher(ITEM_DISCOUNT_VALUE, itemDiscountValueWatcher)

        safelyAddWatcher(CUSTOMER_ITEM_DISCOUNT_PERCENT, custItemDiscountPercentWatcher)
        safelyAddWatcher(CUSTOMER_ITEM_DISCOUNT_VALUE, custItemDiscountValueWatcher)

        safelyAddWatcher(EXTRA_1_PERCENT, extra1PercentWatcher)
        safelyAddWatcher(EXTRA_1_VALUE, extra1ValueWatcher)

        safelyAddWatcher(EXTRA_2_PERCENT, extra2PercentWatcher)
        safelyAddWatcher(EXTRA_2_VALUE, extra2ValueWatcher)
    }

    /**
     * Tags of the fields and buttons handled specially, built in the "<typeId>|suffix" format that
     * createRowForDiscount uses.
     */
    companion object {

        private const val CUSTOMER_ITEM_DISCOUNT_VAT = "7|vat"
        private const val CUSTOMER_ITEM_DISCOUNT_VALUE = "7|v"
        private const val CUSTOMER_ITEM_DISCOUNT_PERCENT = "7|p"
        private const val ITEM_DISCOUNT_VAT = "2|vat"
        private const val ITEM_DISCOUNT_VALUE = "2|v"
        private const val ITEM_DISCOUNT_PERCENT = "2|p"
        private const val EXTRA_1_VALUE = "25|v"
        private const val EXTRA_1_PERCENT = "25|p"
        private const val EXTRA_1_VAT = "25|vat"
        private const val EXTRA_2_VALUE = "26|v"
        private const val EXTRA_2_PERCENT = "26|p"
        private const val EXTRA_2_VAT = "26|vat"
        /**
         * Remove-button tags recognised by clickListener.
         */
        private const val EXTRA_1_CLEAR = "25|btn"
        private const val EXTRA_2_CLEAR = "26|btn"

        /**
         * Builds the fragment with all state it needs; the item list is read from the store here,
         * once.
         */
        @JvmStatic
        fun newInstance(store: OrderStore, data: CursorRow, isReadOnly: Boolean, allowExtraDiscounts: Boolean): DiscountsDetailsView {
            val fragment = DiscountsDetailsView()
            fragment.store = store
            // Items are taken once here; the dialog does not see lines added to the store later.
            fragment.storedItems = store.getStoredItems(true)
            fragment.data = data
            fragment.readOnly = isReadOnly
            // User edits of the item and customer-item discounts depend on the row's
            // AllowUserDiscount flag, read as false when absent.
            fragment.itemDiscAllowed = data.getBool("AllowUserDiscount", false)
            fragment.extraDiscs = allowExtraDiscounts
            return fragment
        }
    }
}
