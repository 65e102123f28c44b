/*
 * Shows a sync dashboard whose device and user labels, selection list, error text and start button
 * all follow the view model's SyncState. initializeView fills the layout texts and attaches the
 * adapter, setUpObservers sends each state to updateState, and setUpListeners sends start clicks
 * to vm.start(). Item selections in the list go back to the view model through vm::itemSelected.
 */
package gr.dorbeno.sfa.activities.sync.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.sync.adapters.SyncSelectionItemAdapter
import gr.dorbeno.sfa.activities.sync.model.SyncState
import gr.dorbeno.sfa.activities.sync.viewmodels.SyncViewModel

class SyncDashboardFragment : CoreFragment<SyncViewModel>() {

    companion object {
        fun newInstance() = SyncDashboardFragment()
    }

    override val layout: Int = R.layout.fragment_sync_dashboard

    /**
     * Each view is looked up once, on first access, through requireView, which throws if the
     * fragment has no view at that moment.
     */
    private val deviceCaption: TextView by lazy {
        requireView().findViewById(R.id.sync_dashboard_device_caption) as TextView
    }
    private val deviceName: TextView by lazy {
        requireView().findViewById(R.id.sync_dashboard_device_name) as TextView
    }

    private val userCaption: TextView by lazy {
        requireView().findViewById(R.id.sync_dashboard_user_caption) as TextView
    }

    private val userName: TextView by lazy {
        requireView().findViewById(R.id.sync_dashboard_user_name) as TextView
    }

    private val description: TextView by lazy {
        requireView().findViewById(R.id.sync_dashboard_list_description) as TextView
    }
    private val list: RecyclerView by lazy {
        requireView().findViewById(R.id.sync_dashboard_list) as RecyclerView
    }
    private val error: TextView by lazy {
        requireView().findViewById(R.id.sync_dashboard_error) as TextView
    }

    private val start: Button by lazy {
        requireView().findViewById(R.id.sync_dashboard_start) as Button
    }

    override fun initializeView(state: Bundle?) {
        // The layout texts are passed through getString to get their displayed values
        description.text = getString(description.text.toString())
        start.text = getString(start.text.toString())
        userCaption.text = getString(userCaption.text.toString())
        deviceCaption.text = getString(deviceCaption.text.toString())

        list.adapter = adapter
    }

    /**
     * Built lazily on its first use in initializeView, and it passes item selections straight to
     * vm.itemSelected.
     */
    private val adapter: SyncSelectionItemAdapter by lazy {
        SyncSelectionItemAdapter(vm::itemSelected)
    }

    override fun setUpObservers(vm: SyncViewModel) {
        observe(vm.state, ::updateState)
    }

    override fun setUpListeners() {
        start.setOnClickListener { vm.start() }
    }

    private fun updateState(state: SyncState) {
        deviceName.text = state.info.deviceName
        userName.text = state.info.userName
        // The description shows only while choosing downloads, while the start button shows for
        // both download and upload selection.
        description.visibility = when (state) {
            is SyncState.DownloadSelection -> View.VISIBLE
            else -> View.GONE
        }
        start.visibility = when (state) {
            is SyncState.DownloadSelection -> View.VISIBLE
            is SyncState.UploadSelection -> View.VISIBLE
            else -> View.GONE
        }
        // Enabled only in a selection state whose canStart is true, so an UploadSelection with
        // canStart false shows the button greyed out.
        start.isEnabled = when {
            state is SyncState.DownloadSelection && state.canStart -> true
            state is SyncState.UploadSelection && state.canStart -> true
            else -> false
        }
        error.visibility = when (state) {
            is SyncState.DashError -> View.VISIBLE
            else -> View.GONE
        }
        // The safe cast yields null for every non-error state, clearing any previous error text.
        error.text = (state as? SyncState.DashError)?.message
        // A Sync state keeps showing its selections even though the button is hidden, and any
        // other state empties the list.
        adapter.submitList(when (state) {
            is SyncState.DownloadSelection -> state.selections
            is SyncState.UploadSelection -> state.selections
            is SyncState.Sync -> state.selections
            else -> emptyList()
        })
    }
}
