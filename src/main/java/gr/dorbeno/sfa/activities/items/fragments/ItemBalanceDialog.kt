/*
 * Shows an item's balances in a dialog with a title, list, error message, empty-state text,
 * loading indicator and dismiss button. newInstance passes the company and item ids as arguments
 * built by the view model. setUpObservers sends each state from the view model into updateState.
 * updateState sets every view's visibility and text from that single state, so the dialog keeps no
 * screen state of its own apart from the adapter's items.
 */
package gr.dorbeno.sfa.activities.items.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.activities.items.adapters.ItemBalanceAdapter
import gr.dorbeno.sfa.activities.items.models.ItemBalanceDialogState
import gr.dorbeno.sfa.activities.items.viewmodels.ItemBalanceViewModel

class ItemBalanceDialog : CoreDialogFragment<ItemBalanceViewModel>() {

    override val layout: Int = R.layout.dialog_item_balances
    override val vmClass = ItemBalanceViewModel::class.java

    /**
     * These views are resolved lazily through requireView(), so they must only be accessed once
     * the fragment's view exists.
     */
    private val loading: View by lazy { requireView().findViewById<View>(R.id.loading) }
    private val list: RecyclerView by lazy { requireView().findViewById<RecyclerView>(R.id.item_balances_list) }
    private val title: TextView by lazy { requireView().findViewById<TextView>(R.id.item_balances_title) }
    private val error: TextView by lazy { requireView().findViewById<TextView>(R.id.item_balances_error) }
    private val empty: TextView by lazy { requireView().findViewById<TextView>(R.id.item_balances_empty) }

    private val dismiss: Button by lazy { requireView().findViewById<Button>(R.id.item_balances_dismiss) }

    private val adapter: ItemBalanceAdapter by lazy { ItemBalanceAdapter() }

    companion object {
        const val TAG = "ItemBalanceDialog"

        /**
         * The arguments come from ItemBalanceViewModel.buildArgs, using the two ids.
         */
        fun newInstance(companyId: String, itemId: String) = ItemBalanceDialog().apply {
            arguments = ItemBalanceViewModel.buildArgs(companyId, itemId)
        }
    }

    override fun initializeView(state: Bundle?) {
        list.adapter = adapter
        // The empty-state text is set once here; it shows only when a load found no balances.
        empty.text = getString("\u0394\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b1\u03bd \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03b1 \u03c5\u03c0\u03bf\u03bb\u03bf\u03af\u03c0\u03bf\u03c5 \u03b3\u03b9\u03b1 \u03c4\u03bf \u03c3\u03c5\u03b3\u03ba\u03b5\u03ba\u03c1\u03b9\u03bc\u03ad\u03bd\u03bf \u03c0\u03c1\u03bf\u03ca\u03cc\u03bd")
        dismiss.text = getString("\u039a\u03bb\u03b5\u03af\u03c3\u03b9\u03bc\u03bf")
    }

    override fun setUpListeners() {
        dismiss.setOnClickListener { dismiss() }
    }

    override fun setUpObservers(vm: ItemBalanceViewModel) {
        observe(vm.state, ::updateState)
    }

    private fun updateState(state: ItemBalanceDialogState) {
        loading.visibility = if (state.loading) View.VISIBLE else View.GONE
        // Dismiss is the inverse of the loading indicator, so it is visible only when not loading.
        dismiss.visibility = if (!state.loading) View.VISIBLE else View.GONE

        error.visibility = if (state.error != null) View.VISIBLE else View.GONE
        // The text is assigned even when error is null, so an earlier message does not stay behind
        // in the hidden view.
        error.text = state.error

        adapter.submitItems(state.items)
        // The empty text appears only after a finished load with no error and no items. For
        // example, loading=false, error=null and items=[] shows it, while the same state with
        // error="x" hides it and shows the error instead.
        empty.visibility = if (!state.loading && state.error == null && state.items.isEmpty()) View.VISIBLE else View.GONE

        // The title is taken straight from the state. The attributes dialog instead picks its
        // title by state subtype.
        title.text = state.title
    }
}
