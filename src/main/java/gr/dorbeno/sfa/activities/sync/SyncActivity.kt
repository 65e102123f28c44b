/*
 * Hosts the sync screen. It binds a SyncViewModel through CoreActivity and shows a loading view.
 * On single-panel layouts it swaps the main container between a dashboard fragment and a display
 * fragment as the view model's state changes. Back presses are passed to the view model rather
 * than handled here. The loading view is set both by the view model's loading flag and by Loading
 * states, so whichever emission arrives last decides whether it is visible.
 */
package gr.dorbeno.sfa.activities.sync

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.activity.OnBackPressedCallback

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.sync.fragments.SyncDashboardFragment
import gr.dorbeno.sfa.activities.sync.fragments.SyncDisplayFragment
import gr.dorbeno.sfa.activities.sync.model.SyncState
import gr.dorbeno.sfa.activities.sync.viewmodels.SyncViewModel

class SyncActivity : CoreActivity<SyncViewModel>() {

    companion object {
        /**
         * getIntent stores the Boolean upload flag under this extra key.
         */
        const val UPLOAD = "SyncViewModel_upload"

        fun getIntent(context: Context, upload: Boolean) =
                Intent(context, SyncActivity::class.java).putExtra(UPLOAD, upload)
    }

    override val layout = R.layout.activity_sync
    override val vmClass = SyncViewModel::class.java
    override val hideToolbar = true

    private val loading by lazy { findViewById<View>(R.id.sync_loading) }
    /**
     * True when the inflated layout has no secondary container, so dashboard and display have to
     * take turns in the main container.
     */
    private val singlePanel: Boolean by lazy { findViewById<View>(R.id.sync_secondary_container) == null }

    /**
     * The callback is enabled from creation, so each back press it receives goes to
     * vm.backPressed. setUpListeners registers it with this activity as lifecycle owner.
     */
    private val backCallback by lazy {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                vm.backPressed()
            }
        }
    }

    override fun setUpListeners() {
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun setUpObservers(viewModel: SyncViewModel) {
        observe(vm.loading) {
            loading.visibility = if (it) View.VISIBLE else View.GONE
        }

        observe(vm.state) {
            updateState(it)
        }
    }

    // On single-panel layouts, switch between the dashboard and the display fragment depending on the state
    private fun updateState(state: SyncState) {

        val loadingState = state is SyncState.Loading
        loading.visibility = if (loadingState) View.VISIBLE else View.GONE

        if (singlePanel) {
            val current = supportFragmentManager.findFragmentById(R.id.sync_main_container)
            // Sync, Message and Loading need the display fragment; every other state belongs on
            // the dashboard.
            val needsDisplay = state is SyncState.Sync || state is SyncState.Message || loadingState
            // A swap happens only when the wrong fragment is showing, so repeated states of the
            // same kind add no further transactions. If the container holds neither fragment, for
            // example before one is added, nothing changes. Example: a Sync state while the
            // dashboard shows replaces it with a new display fragment and records the swap on the
            // back stack.
            if (current is SyncDisplayFragment && !needsDisplay) {
                supportFragmentManager
                        .beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.sync_main_container, SyncDashboardFragment.newInstance())
                        .commit()
            } else if (current is SyncDashboardFragment && needsDisplay) {
                supportFragmentManager
                        .beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.sync_main_container, SyncDisplayFragment.newInstance())
                        .commit()
            }
        }
    }
}
