/*
 * Shows a dialog with three dropdowns for choosing a company, a site and a warehouse, filled from
 * a CompanyChooseData parcel kept in the fragment arguments. onCreateDialog binds the views, loads
 * the lists and applies the stored selections, then attaches the selection listener. From then on
 * every choice is reported to the hosting activity if it implements ChooseCompanyDialogParent. A
 * company change reports a null site and warehouse, and a site change reports a null warehouse, so
 * the host can reload the lower lists and push them back through updateData.
 */
package gr.dorbeno.sfa.activities.main.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.CompanyChooseData
import gr.dorbeno.sfa.activities.main.model.SpinnerItem
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import java.util.UUID

class ChooseCompanyDialog: DialogFragment(), AdapterView.OnItemSelectedListener {

	/**
	 * Callbacks for the hosting activity; every call goes through a safe cast, so an activity that
	 * does not implement this receives nothing.
	 */
	interface ChooseCompanyDialogParent {
		fun selectedCompanyChanges(companyId: UUID?, siteId: UUID?, warehouseId: UUID?)
		fun saveCompanyChanges(companyId: UUID?, siteId: UUID?, warehouseId: UUID?)
		fun discardCompanyChanges()
	}

	/**
	 * Company id last applied to the spinners; it starts as a random id, so the first doUpdateData
	 * sees a change even when the data's company id is null.
	 */
	private var previousSelectedCompany: UUID? = UUID.randomUUID()

	private lateinit var companyLabel: TextView
	private lateinit var siteLabel: TextView
	private lateinit var warehouseLabel: TextView
	private lateinit var company: Spinner
	private lateinit var site: Spinner
	private lateinit var warehouse: Spinner
	private lateinit var dialogView: View

	private val translator: Translator by lazy(ChooseCompanyDialogTranslatorClosure2)

	/**
	 * Reads through the adapter, so the placeholder row yields null rather than its zero id.
	 */
	private val selectedCompanyId: UUID? get() = (company.adapter as ChooseCompanyDialog.SpinnerAdapter).getId(company.selectedItemPosition)
	private val selectedSiteId: UUID? get() = (site.adapter as ChooseCompanyDialog.SpinnerAdapter).getId(site.selectedItemPosition)
	private val selectedWarehouseId: UUID? get() = (warehouse.adapter as ChooseCompanyDialog.SpinnerAdapter).getId(warehouse.selectedItemPosition)
	private val data: CompanyChooseData get() = requireArguments().getParcelable(DATA)!!

	class SpinnerAdapter(context: Context): ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {

		/**
		 * Matches the adapter's string rows one to one and keeps each row's id; after update,
		 * index 0 is the placeholder.
		 */
		private val items: MutableList<SpinnerItem> = mutableListOf()

		init {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		}

		// Position 0 is the "no selection" placeholder and maps to no id
		fun getId(position: Int): UUID? = if (position == AdapterView.INVALID_POSITION || position >= items.size || position == 0) {
			null
		} else {
			items[position].id
		}

		/**
		 * Rebuilds the id list and the visible strings together; the placeholder goes first, so a
		 * list of 3 items gives 4 rows.
		 */
		fun update(items: List<SpinnerItem>) {
			this.items.clear()
			this.items.add(SpinnerItem(UUID(0, 0), Localization.translate("<Χωρίς επιλογή>")))
			this.items.addAll(items)
			this.clear()
			this.addAll(this.items.map { it.text })
			this.notifyDataSetChanged()
		}

		/**
		 * Maps an id back to a row and falls back to the placeholder: an id that is not in the
		 * list makes indexOfFirst return -1, which coerceAtLeast turns into 0.
		 */
		fun getIdPosition(id: UUID?): Int = if (id == null) {
			0
		} else {
			(items.indexOfFirst { it.id == id }).coerceAtLeast(0)
		}

	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

		dialogView = LayoutInflater.from(this.requireContext()).inflate(R.layout.dialog_choose_company, null, false)
		val builder = AlertDialog.Builder(this.requireContext())
			.setOnCancelListener(this)
			.setView(dialogView)
			.setTitle(translator.translate("Επιλογή"))
			.setPositiveButton(translator.translate("Αποθήκευση"), null)
			.setNeutralButton(translator.translate("Ακύρωση"), null)

		this.setUpBindings(dialogView)

		// The lists must be loaded before selections are applied, because getIdPosition searches
		// the adapter's rows.
		doUpdateData(this.arguments?.getParcelable(DATA))

		doUpdateSelections(this.arguments?.getParcelable(DATA))

		setUpListeners()

		companyLabel.text = translator.translate("Εταιρεία")
		siteLabel.text = translator.translate("Υποκατάστημα")
		warehouseLabel.text = translator.translate("Αποθηκευτικός Χώρος")

		company.prompt = translator.translate("Εταιρεία")
		site.prompt = translator.translate("Υποκατάστημα")
		warehouse.prompt = translator.translate("Αποθηκευτικός Χώρος")

		val dialog: AlertDialog = builder.create()
		// The buttons can only be fetched once the dialog is shown, so their handlers are attached
		// here.
		dialog.setOnShowListener { dialogInterface ->
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
				saveData()
			}
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
				onCancel(dialogInterface)
			}
		}

		dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		dialog.window?.setGravity(Gravity.CENTER)
		return dialog
	}

	private fun setUpBindings(view: View) {
		this.companyLabel = view.findViewById(R.id.dialog_choose_company_company_label)
		this.company = view.findViewById(R.id.dialog_choose_company_company)
		this.siteLabel = view.findViewById(R.id.dialog_choose_company_site_label)
		this.site = view.findViewById(R.id.dialog_choose_company_site)
		this.warehouseLabel = view.findViewById(R.id.dialog_choose_company_warehouse_label)
		this.warehouse = view.findViewById(R.id.dialog_choose_company_warehouse)
		this.company.adapter = ChooseCompanyDialog.SpinnerAdapter(view.context)
		this.site.adapter = ChooseCompanyDialog.SpinnerAdapter(view.context)
		this.warehouse.adapter = ChooseCompanyDialog.SpinnerAdapter(view.context)
	}

	private fun setUpListeners() {
		this.company.onItemSelectedListener = this
		this.site.onItemSelectedListener = this
		this.warehouse.onItemSelectedListener = this
	}

	/**
	 * Stores the new data in the arguments, where onCreateDialog reads it on recreation, then
	 * refreshes the lists. The spinners are lateinit, so this must only be called after
	 * onCreateDialog has run.
	 */
	fun updateData(data: CompanyChooseData) {
		requireArguments().putParcelable(DATA, data)
		doUpdateData(data)
	}

	private fun doUpdateData(data: CompanyChooseData?) {
		if (data == null) {
			return
		}

		(company.adapter as ChooseCompanyDialog.SpinnerAdapter).update(data.companies)
		(site.adapter as ChooseCompanyDialog.SpinnerAdapter).update(data.sites)
		(warehouse.adapter as ChooseCompanyDialog.SpinnerAdapter).update(data.warehouses)

		// Selections are reapplied only when the company differs from the last one applied.
		// Otherwise the spinners keep their current positions, for example when the warehouses are
		// reloaded after a site change for the same company.
		if (this.previousSelectedCompany != data.companyId) {
			doUpdateSelections(data)
		}
	}

	private fun doUpdateSelections(data: CompanyChooseData?) {
		if (data == null) {
			return
		}

		company.setSelection((company.adapter as ChooseCompanyDialog.SpinnerAdapter).getIdPosition(data.companyId))
		site.setSelection((site.adapter as ChooseCompanyDialog.SpinnerAdapter).getIdPosition(data.siteId))
		warehouse.setSelection((warehouse.adapter as ChooseCompanyDialog.SpinnerAdapter).getIdPosition(data.warehouseId))

		// Remembered so that doUpdateData can tell whether the company changed.
		this.previousSelectedCompany = data.companyId
	}

	override fun onNothingSelected(parent: AdapterView<*>?) {
		(this.activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, selectedSiteId, selectedWarehouseId)
	}

	override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		// Finds the spinner that fired by reference. Each level resets the levels below it, so
		// picking a company reports (company, null, null).
		if (parent == company) {
			(this.activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, null, null)
		} else if (parent == site) {
			(this.activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, selectedSiteId, null)
		} else if (parent == warehouse) {
			(this.activity as? ChooseCompanyDialogParent)?.selectedCompanyChanges(selectedCompanyId, selectedSiteId, selectedWarehouseId)
		}
	}

	/**
	 * Forwards the three current ids; each one is null when its spinner shows the placeholder.
	 */
	internal fun saveData() {
		(this.activity as? ChooseCompanyDialogParent)?.saveCompanyChanges(selectedCompanyId, selectedSiteId, selectedWarehouseId)
	}

	/**
	 * Also called by the neutral button, so pressing it notifies the host the same way as
	 * cancelling.
	 */
	override fun onCancel(dialog: DialogInterface) {
		(this.activity as? ChooseCompanyDialogParent)?.discardCompanyChanges()
	}

	companion object {

		const val TAG = "choose_company"
		const val DATA = "choose_company_data"

		/**
		 * Puts the initial data in the arguments, where onCreateDialog and updateData read and
		 * replace it.
		 */
		fun newInstance(initialData: CompanyChooseData): ChooseCompanyDialog {
			val dialog = ChooseCompanyDialog()
			val args = Bundle()
			args.putParcelable(DATA, initialData)
			dialog.arguments = args
			return dialog
		}
	}

}
