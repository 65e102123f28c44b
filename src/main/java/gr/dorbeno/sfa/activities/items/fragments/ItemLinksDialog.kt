/*
 * Shows an item's links in a list and opens the one the user picks. The view model fills the list
 * through `state`. A tapped row goes to `vm.onItemClicked`. The view model then sends back a link
 * string through `openLink`, and the dialog launches it as an `ACTION_VIEW` intent. `newInstance`
 * must be used to create the dialog so the view model receives the company and item ids.
 */
package gr.dorbeno.sfa.activities.items.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.activities.items.adapters.ItemLinksAdapter
import gr.dorbeno.sfa.activities.items.models.ItemLinksDialogState
import gr.dorbeno.sfa.activities.items.viewmodels.ItemLinksViewModel

class ItemLinksDialog : CoreDialogFragment<ItemLinksViewModel>() {
    override val layout = R.layout.dialog_recycler_view
    override val vmClass = ItemLinksViewModel::class.java

    /**
     * Each lookup calls `requireView`, so reading it before the view exists throws. `lazy` keeps
     * the first view it found.
     */
    private val loading by lazy { requireView().findViewById<View>(R.id.loading) }
    private val list by lazy { requireView().findViewById<RecyclerView>(R.id.list) }
    private val title by lazy { requireView().findViewById<TextView>(R.id.title) }
    private val dismiss by lazy { requireView().findViewById<Button>(R.id.dismiss) }

    /**
     * Clicks go only to the view model; any navigation comes back later through `openLink`.
     */
    private val adapter by lazy { ItemLinksAdapter { item -> vm.onItemClicked(item) } }

    override fun initializeView(state: Bundle?) {
        list.adapter = adapter

        dismiss.text = getString("Κλείσιμο")
    }

    override fun setUpListeners() {
        dismiss.setOnClickListener { dismiss() }
    }

    override fun setUpObservers(vm: ItemLinksViewModel) {
        vm.state.observe(::updateState)

        // Tied to `viewLifecycleOwner`, so links stop arriving once the dialog's view is
        // destroyed.
        vm.openLink.observe(viewLifecycleOwner) {
            val uri = Uri.parse(it)
            val intent = Intent(Intent.ACTION_VIEW, uri)

            // A link that no installed app handles is ignored instead of crashing the dialog.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app can open this link.
            }
        }
    }

    private fun updateState(state: ItemLinksDialogState) {
        // The spinner and the close button are shown one at a time, so the dialog cannot be closed
        // by that button while loading.
        loading.visibility = if (state.loading) View.VISIBLE else View.GONE

        dismiss.visibility = if (state.loading) View.GONE else View.VISIBLE

        adapter.submitItems(state.items)

        // Items are submitted for every state. The title shows the message for `Error`, the title
        // for `Viewing`, and "-" for any other state.
        title.text = when (state) {
            is ItemLinksDialogState.Error -> state.error
            is ItemLinksDialogState.Viewing -> state.title
            else -> "-"
        }
    }

    companion object {
        const val TAG = "ItemLinksDialog"

        fun newInstance(companyId: String, itemId: String): ItemLinksDialog =
            ItemLinksDialog().apply {
                // These arguments are what the view model reads to know which item's links to
                // load.
                arguments = ItemLinksViewModel.buildArgs(companyId, itemId)
            }
    }
}
