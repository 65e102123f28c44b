/*
 * Shows a dialog where one line from a list can be chosen, while the view model does the loading,
 * selection, saving and cancelling. The static show packs the identifiers into arguments through
 * the view model and adds the dialog under a fixed tag, and getResult reads a returned bundle back
 * the same way. The view only mirrors the view model: its loading and state data drive the
 * spinner, the offer and error texts and the adapter list. Save and cancel call the view model,
 * which answers with Finished or Cancel commands that end the dialog through the hosting activity.
 */
package gr.dorbeno.sfa.screens.document.fragments

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.document.adapters.FastPolicyAdapter
import gr.dorbeno.sfa.screens.document.commands.FastPolicyCommand
import gr.dorbeno.sfa.screens.document.model.FastPolicyResult
import gr.dorbeno.sfa.screens.document.model.FastPolicyState
import gr.dorbeno.sfa.screens.document.viewmodels.FastPolicySelectViewModel
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener

class FastPolicySelectDialog : CoreDialogFragment<FastPolicySelectViewModel>() {

    companion object {
        /**
         * Every show call adds the dialog under this tag, so any lookup of the fragment by tag
         * must use this value.
         */
        const val TAG = "open_documents_dialog"

        @JvmStatic
        fun show(
            fm: FragmentManager,
            id: Int,
            itemId: String,
            companyId: String,
            customerId: String,
            docTypeId: String,
            warehouseId: String,
            payload: Bundle? = null
        ) {
            val dlg = FastPolicySelectDialog()
            // The view model's buildArgs writes the bundle, so the keys match what the view model
            // later reads. This class does not read its arguments itself.
            dlg.arguments = FastPolicySelectViewModel.buildArgs(
                id = id,
                itemId = itemId,
                companyId = companyId,
                customerId = customerId,
                docTypeId = docTypeId,
                warehouseId = warehouseId,
                payload = payload
            )
            dlg.show(fm, TAG)
        }

        /**
         * Delegates to the view model, so the result is decoded in the same format it was written.
         */
        @JvmStatic
        fun getResult(bundle: Bundle?): FastPolicyResult? = FastPolicySelectViewModel.getResult(bundle)
    }

    override val vmClass = FastPolicySelectViewModel::class.java
    override val layout = R.layout.dialog_fast_policy

    /**
     * These views are resolved through requireView on first access. Touching them before the view
     * exists throws IllegalStateException, so use them only from initializeView onward.
     */
    private val title: TextView by lazy { requireView().findViewById(R.id.fast_policy_title) }
    private val header: View by lazy { requireView().findViewById(R.id.fast_policy_header) }
    private val lines: RecyclerView by lazy { requireView().findViewById(R.id.fast_policy_lines) }
    private val error: TextView by lazy { requireView().findViewById(R.id.fast_policy_error) }
    private val offer: TextView by lazy { requireView().findViewById(R.id.fast_policy_offer) }
    private val cancel: MaterialButton by lazy { requireView().findViewById(R.id.fast_policy_cancel) }
    private val save: MaterialButton by lazy { requireView().findViewById(R.id.fast_policy_save) }
    private val loading: View by lazy { requireView().findViewById(R.id.loading) }

    /**
     * These are searched within the header view only, not the whole layout.
     */
    private val scenario: TextView by lazy { header.findViewById(R.id.fast_policy_line_scenario) }
    private val rule: TextView by lazy { header.findViewById(R.id.fast_policy_line_rule) }
    private val priority: TextView by lazy { header.findViewById(R.id.fast_policy_line_priority) }
    private val order: TextView by lazy { header.findViewById(R.id.fast_policy_line_order) }
    private val apply: TextView by lazy { header.findViewById(R.id.fast_policy_line_apply) }

    /**
     * The row callbacks are bound references to the view model, so row views and selection events
     * go straight to it.
     */
    private val adapter by lazy { FastPolicyAdapter(requireContext(), vm::policyView, vm::policySelect) }

    override fun onStart() {
        super.onStart()
        // The dialog window is only ready by onStart. Here it is stretched to full width, and its
        // height wraps the content.
        dialog?.window?.apply {
            setLayout(MATCH_PARENT, WRAP_CONTENT)
            setBackgroundDrawableResource(R.drawable.bg_dialog)
        }
    }

    override fun initializeView(state: Bundle?) {
        cancel.text = getString("Ακύρωση")
        save.text = getString("Αποθήκευση")
        title.text = getString("Επιλογή Εμπορικής Πολιτικής")
        scenario.text = getString("Σενάριο Έκπτωσης")
        rule.text = getString("Κανόνας")
        priority.text = getString("Πρτ.")
        order.text = getString("Σρ.")
        // INVISIBLE keeps the view's space in the header layout, unlike GONE.
        apply.setVisibility(View.INVISIBLE)
        lines.adapter = adapter
    }

    override fun setUpListeners() {
        save.setOnClickListener { vm.save() }
        cancel.setOnClickListener { vm.cancel() }
    }

    override fun setUpObservers(vm: FastPolicySelectViewModel) {
        vm.loading.observe(::showLoading)
        vm.state.observe(::updateState)
    }

    /**
     * Returns true for the two dialog commands it handles and false for any other, leaving those
     * unhandled here.
     */
    override fun executeCommand(command: ScreenCommand): Boolean {
        when (command) {
            is FastPolicyCommand.Finished -> {
                finish(command.id, command.result)
            }
            is FastPolicyCommand.Cancel -> {
                finish(command.id, null)
            }
            else -> {
                return false
            }
        }
        return true
    }

    private fun showLoading(show: Boolean) {
        loading.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A null state is ignored, so the view keeps its last content. Offer and error are each shown
     * only when non-null; for example, error = null hides the error text.
     */
    private fun updateState(state: FastPolicyState?) {
        if (state == null ) return
        offer.isVisible = state.offer != null
        offer.text = state.offer
        error.isVisible = state.error != null
        error.text = state.error

        adapter.submit(state.listItems)
    }

    private fun finish(id: Int, payload: Bundle?) {
        // A non-null payload (Finished) gives RESULT_OK, and null (Cancel) gives RESULT_CANCELED.
        val result = if (payload != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
        // The dialog is dismissed only if the activity implements DialogFinishedListener and
        // returns true. Otherwise it stays open.
        if ((activity as? DialogFinishedListener)?.onDialogFinished(dialog, id, result, payload) == true) {
            dismiss()
        }
    }
}
