package gr.dorbeno.sfa.screens.document.fragments

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.document.commands.OpenDocumentsCommand
import gr.dorbeno.sfa.screens.document.model.OpenDocument
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsColumn
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsResult
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsState
import gr.dorbeno.sfa.screens.document.viewmodels.OpenDocumentsViewModel
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.withAlpha
import gr.dorbeno.sfa.utils.textutils.ControlledTextWatcher
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter

class OpenDocumentsDialog : CoreDialogFragment<OpenDocumentsViewModel>() {

    override val layout: Int = R.layout.dialog_open_documents
    override val vmClass: Class<OpenDocumentsViewModel> = OpenDocumentsViewModel::class.java

    private val customer: TextView by lazy { requireView().findViewById(R.id.open_document_customer) }

    private val first: Button by lazy { requireView().findViewById(R.id.open_document_first) }

    private val back: Button by lazy { requireView().findViewById(R.id.open_document_back) }

    private val loading: View by lazy { requireView().findViewById(R.id.loading) }

    private val description: TextView by lazy { requireView().findViewById(R.id.open_document_description) }

    private val forward: Button by lazy { requireView().findViewById(R.id.open_document_forward) }

    private val last: Button by lazy { requireView().findViewById(R.id.open_document_last) }

    private val controls: View by lazy { requireView().findViewById(R.id.open_document_controls) }

    private val header: View by lazy { requireView().findViewById(R.id.open_document_header) }

    private val info: TextView by lazy { header.findViewById(R.id.collection_document_info) }

    private val value: TextView by lazy { header.findViewById(R.id.collection_document_value) }

    private val open: TextView by lazy { header.findViewById(R.id.collection_document_open) }

    private val payment: EditText by lazy { header.findViewById(R.id.collection_document_payment) }

    private val remainder: TextView by lazy { header.findViewById(R.id.collection_document_remainder) }

    private val warning: View by lazy { header.findViewById(R.id.collection_document_warning) }

    private val values: LinearLayout by lazy { requireView().findViewById(R.id.open_document_values) }

    private val total: TextView by lazy { requireView().findViewById(R.id.open_document_total) }

    private val error: TextView by lazy { requireView().findViewById(R.id.open_document_error) }

    private val save: MaterialButton by lazy { requireView().findViewById(R.id.open_document_save) }

    private val cancel: MaterialButton by lazy { requireView().findViewById(R.id.open_document_cancel) }

    private val watchers = mutableMapOf<String, ControlledTextWatcher>()

    private val buttonColor: Int by lazy { requireContext().getAttrColor(R.attr.colorSecondary) }

    private val textColor: Int by lazy { requireContext().getAttrColor(R.attr.colorOnBackground) }

    /**
     * This is the normal text color at half opacity, used for items that are not editable.
     */
    private val fadedColor: Int by lazy { requireContext().getAttrColor(R.attr.colorOnBackground).withAlpha(0.5f) }

    /**
     * This is read on every call, so views created after a rotation use the current orientation.
     */
    private val isPortrait: Boolean
        get() = requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT


    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The width and background are set in onStart because the dialog window exists by
            // then. Setting them earlier would not take effect.
            setLayout(MATCH_PARENT, WRAP_CONTENT)
            setBackgroundDrawableResource(R.drawable.bg_dialog)
        }

    }

    /**
     * Sets the one-time texts and states of the screen's components.
     *
     * @param state The state of the fragment.
     */
    override fun initializeView(state: Bundle?) {
        info.text = getString("Πληροφορίες")
        value.text = if (isPortrait) getString("Αξία") else getString("Αξία Παραστατικού")
        open.text = if (isPortrait) getString("Ανοιχτό") else getString("Ανοιχτό Υπόλοιπο")
        open.setTextColor(requireContext().getAttrColor(R.attr.colorOnBackground))
        // The open header is made non-focusable and non-clickable here. The click listener set in
        // setUpListeners makes it clickable again, which allows sorting by it.
        open.isFocusable = false
        open.isClickable = false
        payment.setText(getString("Είσπραξη"))
        payment.isEnabled = false
        payment.background = null
        remainder.text = getString("Υπόλοιπο")
        // The remainder column is hidden in portrait, and the same check is repeated for each
        // created header and row so that the columns line up.
        remainder.visibility = if (isPortrait) View.GONE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the warning column's space in the header, so it stays
        // aligned with the rows' warning icons.
        warning.visibility = View.INVISIBLE

        cancel.text = getString("Ακύρωση")
        save.text = getString("Αποθήκευση")
    }

    /**
     * Sets the listeners of the screen's components.
     */
    override fun setUpListeners() {
        first.setOnClickListener { vm.moveFirst() }
        back.setOnClickListener { vm.moveBack() }
        forward.setOnClickListener { vm.moveForward() }
        last.setOnClickListener { vm.moveLast() }
        info.setOnClickListener { vm.sortByDate() }
        value.setOnClickListener { vm.sortByValue() }
        open.setOnClickListener { vm.sortByOpen() }
        save.setOnClickListener { vm.save() }
        cancel.setOnClickListener { vm.cancel() }
    }

    /**
     * Sets the observers to the screen's components.
     *
     * @param vm the ViewModel which implements [OpenDocumentsViewModel] to use with the layout
     */
    override fun setUpObservers(vm: OpenDocumentsViewModel) {
        vm.loading.observe(::showLoading)
        vm.state.observe(::updateState)
    }

    /**
     * Called whenever a command is issued from the ViewModel.
     *
     * @param command the command to be executed
     *
     * @return whether the fragment could execute the command
     */
    override fun executeCommand(command: ScreenCommand): Boolean {
        // Only the two dialog commands are handled here. Every other command returns false so that
        // another handler can process it.
        when (command) {
            is OpenDocumentsCommand.Finished -> finish(command.id, command.result)
            is OpenDocumentsCommand.Cancel -> finish(command.id, null)
            else -> return false
        }
        return true
    }

    /**
     * Enables or disables the loading indicator.
     *
     * @param isLoading whether to show or hide the loading indicator
     */
    private fun showLoading(isLoading: Boolean) {
        loading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Updates the UI with the new state,
     * mapping the values like errors, list values, etc, to the views.
     *
     * @param newState the new state of the screen
     */
    private fun updateState(newState: OpenDocumentsState?) {
        // A null state leaves the current views unchanged.
        if (newState == null) return

        // Update the controls
        controls.visibility = if (newState.showControls) View.VISIBLE else View.GONE

        // Update the customer
        customer.visibility = if (newState.customer != null) View.VISIBLE else View.GONE
        // Setting a null customer clears the text. The view is already hidden in that case.
        customer.text = newState.customer

        // Update the description
        description.text = newState.description

        // Update the header
        info.text = getString("Πληροφορίες").buildText(newState.sortedBy == OpenDocumentsColumn.Date, newState.sortedByDescending)
        // The header always uses the long titles here. This replaces the short portrait titles set
        // in initializeView as soon as the first state arrives.
        value.text = getString("Αξία Παραστατικού").buildText(newState.sortedBy == OpenDocumentsColumn.Value, newState.sortedByDescending)
        open.text = getString("Ανοιχτό Υπόλοιπο").buildText(newState.sortedBy == OpenDocumentsColumn.Open, newState.sortedByDescending)
        // The payment header is an EditText, so setText is used. It is disabled in initializeView
        // so that it only shows the column title.
        payment.setText(getString("Είσπραξη"))
        remainder.text = getString("Υπόλοιπο")

        // Update the totals
        total.text = newState.sum

        // Update the error
        error.visibility = if (newState.error == null) View.GONE else View.VISIBLE
        // Setting a null error clears the text. The view is already hidden in that case.
        error.text = newState.error

        // Update the list of open documents.
        // Each row follows the expanded state of the category that precedes it.
        var expanded = true
        // Views are created once per id and then reused. A later state only updates them, so a
        // row's editable flag, decimals and watcher are fixed by the first state that mentions its
        // id.
        newState.listItems.forEach { item ->
            when (item) {
                is OpenDocument.OpenDocumentItem -> updateRow(getRow(item.id, item.decimals, item.editable), item, expanded)
                is OpenDocument.OpenDocumentCategory -> {
                    // This is set before the category's own header is updated, so every item that
                    // follows it takes this expanded flag until the next category. Items placed
                    // before any category stay visible, because the flag starts out true.
                    expanded = item.expanded
                    updateHeader(getHeader(item.id, item.decimals, item.editable), item)
                }
            }
        }
    }

    /**
     * Returns the header view (OpenDocument category) for the given id.
     * If the view does not exist it creates it.
     */
    private fun getHeader(id: String, decimals: Int, editable: Boolean): View {
        // Headers and rows are looked up by tag inside the same container, so category ids and
        // document ids must never collide. If they did, a category would get the row view back, or
        // the reverse.
        return values.findViewWithTag<View>(id) ?: createHeader(id, decimals, editable)
    }

    /**
     * Returns the row view for the given id.
     * If the view does not exist it creates it.
     */
    private fun getRow(id: String, decimals: Int, editable: Boolean): View {
        return values.findViewWithTag<View>(id) ?: createRow(id, decimals, editable)
    }

    /**
     * Creates a new header representing a category in Open Documents.
     */
    private fun createHeader(id: String, decimals: Int, editable: Boolean): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.list_item_open_document_category, values, false)
            .apply {
                tag = id

                findViewById<View>(R.id.collection_document_description).setOnClickListener {
                    vm.toggleCategory(id)
                }
                findViewById<View>(R.id.collection_document_expand).setOnClickListener {
                    vm.toggleCategory(id)
                }
                findViewById<View>(R.id.collection_document_category_open).setOnClickListener {
                    vm.collectCategory(id)
                }
                findViewById<View>(R.id.collection_document_clear_selection).setOnClickListener {
                    vm.clearCategory(id)
                }

                val paymentView = findViewById<TextView>(R.id.collection_document_category_payment)
                if (!editable) {
                    paymentView.isEnabled = false
                } else {
                    // The "C" prefix keeps category watchers apart from document watchers ("I"
                    // prefix) that share the same id in one map. A null text is sent to the
                    // ViewModel as an empty string.
                    watchers["C$id"] = ControlledTextWatcher(paymentView, afterChange = { text, flag -> vm.changeCategoryValue(id, text?.toString() ?: "", flag) })
                    paymentView.filters = arrayOf(DecimalInputFilter(decimals))
                }

                // Hide remainder in portrait.
                findViewById<View>(R.id.collection_document_category_remainder).visibility = if (isPortrait) View.GONE else View.VISIBLE
                findViewById<View>(R.id.collection_document_category_remainder).setOnClickListener {
                    vm.toggleCategory(id)
                }

                // The view is inflated without attaching and then added here, so it is appended in
                // the order ids are first met in the state list.
                values.addView(this)
            }
    }

    /**
     * Creates a new row representing an Open document.
     */
    private fun createRow(id: String, decimals: Int, editable: Boolean): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.list_item_open_document, values, false)
            .apply {
                tag = id

                findViewById<EditText>(R.id.collection_document_payment)?.also {
                    if (!editable) {
                        it.isEnabled = false
                    } else {
                        // A null text is sent to the ViewModel as an empty string. The decimal
                        // filter limits typed input to the given number of decimal places.
                        val watcher = ControlledTextWatcher(it, afterChange = { text, flag -> vm.changeValue(id, text?.toString() ?: "", flag) })
                        it.filters = arrayOf(DecimalInputFilter(decimals))
                        watchers["I$id"] = watcher
                    }
                }

                // Hide remainder in portrait.
                findViewById<View>(R.id.collection_document_remainder).visibility = if (isPortrait) View.GONE else View.VISIBLE

                // The open amount is tappable only on editable rows. The open text is also colored
                // with the button color only when the row is editable.
                if (editable) {
                    findViewById<TextView>(R.id.collection_document_open).setOnClickListener {
                        vm.collectDocument(id)
                    }
                }

                findViewById<View>(R.id.collection_document_warning).setOnClickListener {
                    vm.showWarningMessage()
                }

                // The view is appended in the order ids are first met in the state list, so rows
                // stay below the category they first appeared under.
                values.addView(this)
            }
    }

    /**
     * Maps the values on [header].
     */
    private fun updateHeader(header: View, item: OpenDocument.OpenDocumentCategory) {
        header.findViewById<ImageView>(R.id.collection_document_expand).apply {
            setImageResource(if (item.expanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
        }
        header.findViewById<TextView>(R.id.collection_document_description).apply {
            text = item.description
        }
        header.findViewById<TextView>(R.id.collection_document_category_open).apply {
            text = item.open
        }

        // The category payment goes through the watcher rather than a plain setText. There is no
        // watcher for a category that was not editable, so its payment field is never filled here.
        watchers["C${item.id}"]?.updateText(item.payment)
        header.findViewById<TextView>(R.id.collection_document_category_remainder).apply {
            text = item.remainder
        }
    }

    /**
     * Maps the values on [row].
     */
    private fun updateRow(row: View, item: OpenDocument.OpenDocumentItem, expanded: Boolean) {
        row.findViewById<TextView>(R.id.collection_document_info).apply {
            // The result is date, then site on its own line when present, then code. For example,
            // a date, a null site and code "A1" give two lines: the date and then "A1".
            text = "${item.date}${if (item.site != null) "\n${item.site}" else ""}\n${item.code}"
            setTextColor(if (item.editable) textColor else fadedColor)
        }
        row.findViewById<TextView>(R.id.collection_document_value).apply {
            text = item.value
            setTextColor(if (item.editable) textColor else fadedColor)
        }
        row.findViewById<TextView>(R.id.collection_document_open).apply {
            text = item.open
            setTextColor(if (item.editable) buttonColor else fadedColor)
        }
        // There is no watcher for non-editable rows, so their payment text is left as the layout
        // set it. The text color below is still applied to it.
        watchers["I${item.id}"]?.updateText(item.payment)
        row.findViewById<TextView>(R.id.collection_document_payment).apply {
            setTextColor(if (item.editable) textColor else fadedColor)
        }
        row.findViewById<TextView>(R.id.collection_document_remainder).apply {
            text = item.remainder
            setTextColor(if (item.editable) buttonColor else fadedColor)
        }
        row.findViewById<View>(R.id.collection_document_warning).apply {
            visibility = if (item.hasError) View.VISIBLE else View.INVISIBLE
        }

        // Rows under a collapsed category are hidden but kept in the container. Expanding the
        // category again only changes their visibility.
        row.visibility = if (expanded) View.VISIBLE else View.GONE
    }

    /**
     * Builds the column title; the sort state is not shown in it.
     */
    private fun String?.buildText(criteria: Boolean, sorted: Boolean): String {
        // Both flags are ignored, so the column title comes back unchanged and the sort state is
        // never shown in it.
        return this.orEmpty()
    }

    /**
     * Finishes this dialog by delivering the result back to the invocator.
     *
     * @param id the id of this dialog
     * @param result the result bundle to deliver
     */
    private fun finish(id: Int, result: Bundle?) {
        // A null result means the user cancelled. Any non-null bundle counts as success, even an
        // empty one.
        val code = if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // The dialog is dismissed only when the host activity implements DialogFinishedListener
        // and reports that it handled the result. Otherwise it stays open.
        if ((activity as? DialogFinishedListener)?.onDialogFinished(dialog, id, code, result) == true) {
            dismiss()
        }
    }

    companion object {

        const val TAG = "open_documents_dialog"

        /**
         * Shows a dialog to manage the Open Documents of a customer.
         *
         * @param fm the fragment manager to add the dialog to
         * @param id the id of the dialog requesting the result
         * @param finDocTypeId the id of the financial document type
         * @param customerId the id of the customer
         * @param siteId the id of the customer's site, if any
         * @param decimals the allowed decimals for the inputs.
         */
        fun showNew(fm: FragmentManager, id: Int, finDocTypeId: String, customerId: String, siteId: String?, decimals: Int, type: FinDocumentLine.EType, shouldLoadData: Boolean) {
            OpenDocumentsDialog()
                .apply {
                    // The customer is passed directly here, so there is no document id.
                    arguments = OpenDocumentsViewModel.buildArgs(
                        id,
                        finDocTypeId,
                        null,
                        customerId,
                        siteId,
                        decimals,
                        type,
                        shouldLoadData
                    )
                }
                .show(fm, TAG)
        }

        /**
         * Shows a dialog to manage the Open Documents of a customer.
         *
         * @param fm the fragment manager to add the dialog to
         * @param id the id of the dialog requesting the result
         * @param finDocTypeId the id of the financial document type
         * @param finDocumentId the id of the document to load the customer from
         * @param decimals the allowed decimals for the inputs.
         */
        fun showDocument(fm: FragmentManager, id: Int, finDocTypeId: String, finDocumentId: String, decimals: Int, shouldLoadData: Boolean) {
            OpenDocumentsDialog()
                .apply {
                    // The customer is loaded from the document here, so there is no customer, site
                    // or type.
                    arguments = OpenDocumentsViewModel.buildArgs(
                        id,
                        finDocTypeId,
                        finDocumentId,
                        null,
                        null,
                        decimals,
                        null,
                        shouldLoadData
                    )
                }
                .show(fm, TAG)
        }

        /**
         * Maps the bundle back to a list of [OpenDocumentsResult] objects.
         *
         * @param bundle the bundle containing the result
         */
        fun getResults(bundle: Bundle?): List<OpenDocumentsResult>? {
            return OpenDocumentsViewModel.getResults(bundle)
        }

        fun getType(bundle: Bundle) = OpenDocumentsViewModel.getType(bundle)

        fun getDecimals(bundle: Bundle) = OpenDocumentsViewModel.getDecimals(bundle)

        fun hasConnected(bundle: Bundle) = OpenDocumentsViewModel.hasConnected(bundle)

        /**
         * Recreates the [OpenDocumentsDialog] to force-reload the Open Documents.
         * The current created instance gets its arguments copied into the new one.
         */
        fun recreate(fm: FragmentManager, dialog: OpenDocumentsDialog) {
            val newInstance = OpenDocumentsDialog()
            newInstance.arguments = dialog.arguments
            // The ViewModel's current values are written into the shared arguments bundle under
            // the key held in first. The old dialog's arguments are changed too, because the same
            // bundle object is reused.
            with(dialog.vm.getValues()) {
                // The spread turns the collection in second into an ArrayList, which
                // putParcelableArrayList requires.
                newInstance.arguments?.putParcelableArrayList(first, arrayListOf(*second.toTypedArray()))
            }

            newInstance.show(fm, TAG)
        }
    }
}
