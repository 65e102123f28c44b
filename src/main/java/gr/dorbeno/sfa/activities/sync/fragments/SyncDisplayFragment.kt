/*
 * Shows one sync state at a time: a text message, a live progress list with a cancel button, or a
 * finished report. The two adapters pass their click and retry callbacks straight to the view
 * model. Each state emission goes to updateState, which resets the visibility and contents of the
 * state-dependent views on every call, so nothing from an earlier state stays on screen. Views are
 * looked up lazily, so they can only be used once the fragment's view exists.
 */
package gr.dorbeno.sfa.activities.sync.fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.sync.adapters.SyncDisplayAdapter
import gr.dorbeno.sfa.activities.sync.adapters.SyncReportAdapter
import gr.dorbeno.sfa.activities.sync.model.SyncState
import gr.dorbeno.sfa.activities.sync.viewmodels.SyncViewModel

class SyncDisplayFragment : CoreFragment<SyncViewModel>() {
    override val layout = R.layout.fragment_sync_display

    private val list: RecyclerView by lazy {
        requireView().findViewById<RecyclerView>(
            R.id.sync_display_list
        )
    }
    private val report: View by lazy {
        requireView().findViewById<View>(
            R.id.sync_display_report_group
        )
    }
    private val reportList: RecyclerView by lazy {
        requireView().findViewById<RecyclerView>(
            R.id.sync_display_list_report
        )
    }
    private val reportTitle: TextView by lazy {
        requireView().findViewById<TextView>(
            R.id.sync_display_report_title
        )
    }
    private val reportDuration: TextView by lazy {
        requireView().findViewById<TextView>(
            R.id.sync_display_report_duration
        )
    }
    private val reportDurationCaption: TextView by lazy {
        requireView().findViewById<TextView>(R.id.sync_display_report_duration_caption)
    }
    private val reportSuccess: TextView by lazy {
        requireView().findViewById<TextView>(R.id.sync_display_report_success)
    }
    private val message: TextView by lazy {
        requireView().findViewById<TextView>(
            R.id.sync_display_message
        )
    }

    private val cancel: Button by lazy {
        requireView().findViewById<Button>(
            R.id.sync_display_cancel
        )
    }

    private val adapter: SyncDisplayAdapter by lazy {
        SyncDisplayAdapter(translator, vm::itemClick, vm::retry)
    }

    private val reportAdapter: SyncReportAdapter by lazy {
        SyncReportAdapter(vm::reportItemClick)
    }

    override fun initializeView(state: Bundle?) {
        // Replaces each layout-defined text with what CoreFragment's getString returns for that
        // text.
        cancel.text = getString(cancel.text.toString())
        reportTitle.text = getString(reportTitle.text.toString())
        reportDurationCaption.text = getString(reportDurationCaption.text.toString())
        reportSuccess.text = getString(reportSuccess.text.toString())
        list.adapter = adapter
        reportList.adapter = reportAdapter
        // Lets a long message scroll inside its own view.
        message.movementMethod = ScrollingMovementMethod()
    }

    override fun setUpListeners() {
        cancel.setOnClickListener { vm.cancel() }
    }

    override fun setUpObservers(vm: SyncViewModel) {
        observe(vm.state, this::updateState)
    }

    private fun updateState(state: SyncState) {
        message.visibility = when (state) {
            is SyncState.Message -> View.VISIBLE
            else -> View.GONE
        }
        // Non-message states set null here, clearing any earlier message.
        message.text = (state as? SyncState.Message)?.message
        // Long multi-line messages get a smaller font
        (state as? SyncState.Message)?.message?.apply {
            // A message with six newlines (seven lines) gets 14sp, while one with five newlines
            // keeps 24sp. Both branches set a size because the view is reused between messages.
            if (count { it == '\n' } > 5) {
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            } else {
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            }
        }

        var sync = state as? SyncState.Sync
        // An empty list clears any old progress rows whenever the state is not Sync.
        adapter.submitList(sync?.progress ?: listOf())

        val syncReport = state as? SyncState.SyncReport
        // Non-report states submit an empty list, so an old report is not left behind.
        reportAdapter.submitList(syncReport?.report?.toMutableList() ?: mutableListOf())

        // Cancelling is only offered while syncing and not uploading
        cancel.visibility = when {
            // A Sync state that is uploading hides cancel, a Sync state that is not uploading
            // shows it, and any other state hides it. The uploading check must come before the
            // non-null check.
            sync?.uploading == true -> View.GONE
            sync != null -> View.VISIBLE
            else -> View.GONE
        }

        list.visibility = when (state) {
            is SyncState.Sync -> View.VISIBLE
            else -> View.GONE
        }
        // Non-report states set null here, clearing the old duration.
        reportDuration.text = syncReport?.duration
        report.visibility = when (state) {
            is SyncState.SyncReport -> View.VISIBLE
            else -> View.GONE
        }
    }

    companion object {
        fun newInstance() = SyncDisplayFragment()
    }
}
