/*
 * Shows a dialog with three spinners for company, site and warehouse, filled from a parcelable
 * CompanyChooseData kept in the fragment arguments. Every selection change, save and cancel is
 * reported to the hosting activity, but only if it implements ChooseCompanyDialogParent.
 * onCreateDialog binds the spinners, fills their adapters, applies the initial selections and only
 * then attaches the listeners. updateData refills the adapters later, and it reapplies selections
 * only when the data names a different company than the last one applied. Each adapter puts a "No
 * Selection" entry at position 0, which maps to a null id.
 */
package gr.dorbeno.sfa.main.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.main.model.CompanyChooseData
import gr.dorbeno.sfa.main.model.SpinnerItem
import java.util.UUID

class ChooseCompanyDialog : DialogFragment(), AdapterView.OnItemSelectedListener {

    /**
     * Holds the company id last applied by doUpdateSelections. It starts as a random UUID, so it
     * is unlikely to match the first data's company id.
     */
    private var previousSelectedCompany = UUID.randomUUID()

    private lateinit var company: Spinner
    private lateinit var site: Spinner
    private lateinit var warehouse: Spinner
    private lateinit var dialogView: View

    private val data
        get() = arguments!!.getParcelable<CompanyChooseData>(DATA)!!

    /**
     * Converts the spinner position to an id through the adapter. This gives null when nothing is
     * selected or "No Selection" is chosen.
     */
    private val selectedCompanyId: UUID?
        get() = (company.adapter as SpinnerAdapter).getId(company.selectedItemPosition)

    private val selectedSiteId: UUID?
        get() = (site.adapter as SpinnerAdapter).getId(site.selectedItemPosition)

    private val selectedWarehouseId: UUID?
        get() = (warehouse.adapter as SpinnerAdapter).getId(warehouse.selectedItemPosition)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_choose_company, null, false)

        val builder = AlertDialog.Builder(context!!)
                .setOnCancelListener(this)

        // The null listeners are replaced by the handlers set in the show listener below, so
        // pressing Save or Cancel does not dismiss the dialog on its own.
        builder.setView(dialogView)
                .setTitle(getString(R.string.choose_company_dialog_title))
                .setPositiveButton(R.string.save, null)
                .setNeutralButton(R.string.cancel, null)

        setUpBindings(dialogView)
        doUpdateData(arguments?.getParcelable<CompanyChooseData>(DATA))
        // Selections must follow the adapter fill, because getIdPosition searches the adapter's
        // items. This step also records previousSelectedCompany.
        doUpdateSelections(arguments?.getParcelable(DATA))
        setUpListeners()

        return builder.create().apply {
            // The buttons can only be fetched once the dialog is shown, so the click handlers are
            // attached here.
            setOnShowListener { di ->
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    saveData()
                }
                // Cancel goes through onCancel, which notifies the activity but does not close the
                // dialog.
                getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { onCancel(di) }
            }
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.CENTER)
        }
    }

    private fun setUpBindings(view: View) {
        company = view.findViewById(R.id.dialog_choose_company_company)
        site = view.findViewById(R.id.dialog_choose_company_site)
        warehouse = view.findViewById(R.id.dialog_choose_company_warehouse)

        company.adapter = SpinnerAdapter(view.context)
        site.adapter = SpinnerAdapter(view.context)
        warehouse.adapter = SpinnerAdapter(view.context)
    }

    private fun setUpListeners() {
        company.onItemSelectedListener = this
        site.onItemSelectedListener = this
        warehouse.onItemSelectedListener = this
    }

    /**
     * Stores the data back into the arguments, then refreshes the spinners. This needs arguments
     * set by newInstance, and the spinners bound by onCreateDialog, or it throws.
     */
    fun updateData(data: CompanyChooseData) {
        arguments!!.putParcelable(DATA, data)
        doUpdateData(data)
    }

    private fun doUpdateData(data: CompanyChooseData?) {
        if (data == null) {
            return
        }

        (company.adapter as SpinnerAdapter).update(data.companies)
        (site.adapter as SpinnerAdapter).update(data.sites)
        (warehouse.adapter as SpinnerAdapter).update(data.warehouses)

        // Take a last applied company A: new data with company A keeps the spinners at their
        // current positions, while data with company B resets all three selections from the data's
        // ids.
        if (previousSelectedCompany != data.companyId) {
            doUpdateSelections(data)
        }
    }

    private fun doUpdateSelections(data: CompanyChooseData?) {
        if (data == null) {
            return
        }

        // An id that is null or not in the list selects position 0, which is "No Selection".
        company.setSelection((company.adapter as SpinnerAdapter).getIdPosition(data.companyId))
        site.setSelection((site.adapter as SpinnerAdapter).getIdPosition(data.siteId))
        warehouse.setSelection((warehouse.adapter as SpinnerAdapter).getIdPosition(data.warehouseId))
        previousSelectedCompany = data.companyId
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        (activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, selectedSiteId, selectedWarehouseId)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Selections cascade. A company change reports null site and warehouse, a site change
        // reports null warehouse, and a warehouse change reports all three ids.
        when (parent) {
            company -> (activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, null, null)
            site -> (activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, selectedSiteId, null)
            warehouse -> (activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, selectedSiteId, selectedWarehouseId)
        }
    }

    /**
     * Passes the current ids to the activity. The dialog is not dismissed here.
     */
    internal fun saveData() {
        (activity as? ChooseCompanyDialogParent)?.saveCompanyChanges(selectedCompanyId, selectedSiteId, selectedWarehouseId)
    }

    override fun onCancel(dialog: DialogInterface) {
        (activity as? ChooseCompanyDialogParent)?.discardCompanyChanges()
    }


    interface ChooseCompanyDialogParent {
        fun selectedCompanyChanges(companyId: UUID?, siteId: UUID?, warehouseId: UUID?)

        fun saveCompanyChanges(companyId: UUID?, siteId: UUID?, warehouseId: UUID?)

        fun discardCompanyChanges()
    }

    /**
     * Keeps SpinnerItem ids in a list parallel to the ArrayAdapter's strings. update fills both
     * together, so a spinner position indexes both lists.
     */
    class SpinnerAdapter(context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {
        private val items = mutableListOf<SpinnerItem>()

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Position 0 is the "No Selection" entry and maps to no id
        fun getId(position: Int): UUID? {
            // An INVALID_POSITION of -1, or a position past the list, also yields null.
            return if (position != Spinner.INVALID_POSITION && position < items.size && position != 0) {
                items[position].id
            } else {
                null
            }
        }

        fun update(items: List<SpinnerItem>) {
            this.items.clear()
            // The placeholder is re-added on every update, so the list always holds one more entry
            // than the input.
            this.items.add(SpinnerItem(UUID(0, 0), "No Selection"))
            this.items.addAll(items)
            clear()
            addAll(this.items.map { item -> item.text })
            notifyDataSetChanged()
        }

        fun getIdPosition(id: UUID?): Int {
            return if (id != null) {
                // indexOfFirst returns -1 when the id is absent, and the max clamps that to 0.
                // With [No Selection, X, Y], Y's id gives 2, while an unknown id gives -1 and then
                // 0.
                Math.max(0, items.indexOfFirst { item -> item.id == id })
            } else {
                0
            }
        }
    }

    companion object {
        @JvmField val TAG = "choose_company"

        @JvmField val DATA = "choose_company_data"

        /**
         * This is the intended way to create the dialog, since data and updateData read the
         * arguments with !!.
         */
        fun newInstance(initialData: CompanyChooseData): ChooseCompanyDialog {
            val bundle = Bundle()
            bundle.putParcelable(DATA, initialData)
            return ChooseCompanyDialog().apply {
                arguments = bundle
            }
        }
    }
}
