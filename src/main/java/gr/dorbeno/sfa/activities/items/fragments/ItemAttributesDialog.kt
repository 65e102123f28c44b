/*
 * Shows an item's attributes in a dialog with a list, title, loading indicator and dismiss button.
 * newInstance stores the company and item ids as fragment arguments. The class supplies the layout
 * and view model class and overrides the base fragment's view, listener and observer hooks. Every
 * state the view model emits goes to updateState, which redraws the whole dialog from that one
 * state.
 */
package gr.dorbeno.sfa.activities.items.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.activities.items.adapters.ItemAttributesAdapter
import gr.dorbeno.sfa.activities.items.models.ItemAttributesDialogState
import gr.dorbeno.sfa.activities.items.viewmodels.ItemAttributesViewModel

class ItemAttributesDialog : CoreDialogFragment<ItemAttributesViewModel>() {

    override val layout: Int = R.layout.dialog_recycler_view
    override val vmClass = ItemAttributesViewModel::class.java

    /**
     * Each view is looked up on first access through requireView(), so none of these may be read
     * before the fragment has a view.
     */
    private val loading: View by lazy { requireView().findViewById<View>(R.id.loading) }
    private val list: RecyclerView by lazy { requireView().findViewById<RecyclerView>(R.id.list) }
    private val title: TextView by lazy { requireView().findViewById<TextView>(R.id.title) }
    private val dismiss: Button by lazy { requireView().findViewById<Button>(R.id.dismiss) }

    private val adapter: ItemAttributesAdapter by lazy { ItemAttributesAdapter() }

    companion object {
        const val TAG = "ItemAttributesDialog"

        /**
         * The arguments bundle comes from ItemAttributesViewModel.buildArgs and is not assembled
         * here.
         */
        fun newInstance(companyId: String, itemId: String) = ItemAttributesDialog().apply {
            arguments = ItemAttributesViewModel.buildArgs(companyId, itemId)
        }
    }

    override fun initializeView(state: Bundle?) {
        list.adapter = adapter
        dismiss.text = getString("\u039a\u03bb\u03b5\u03af\u03c3\u03b9\u03bc\u03bf")
    }

    override fun setUpListeners() {
        dismiss.setOnClickListener { dismiss() }
    }

    override fun setUpObservers(vm: ItemAttributesViewModel) {
        observe(vm.state, ::updateState)
    }

    private fun updateState(state: ItemAttributesDialogState) {
        // The loading indicator and the dismiss button never show together, so the button stays
        // hidden while loading.
        loading.visibility = if (state.loading) View.VISIBLE else View.GONE
        dismiss.visibility = if (state.loading) View.GONE else View.VISIBLE

        // Items are submitted on every state, including while loading.
        adapter.submitItems(state.items)

        // Error states show their message and Viewing states their title; any other subtype shows
        // a dash.
        title.text = when (state) {
            is ItemAttributesDialogState.Error -> state.error
            is ItemAttributesDialogState.Viewing -> state.title
            else -> "-"
        }
    }
}
