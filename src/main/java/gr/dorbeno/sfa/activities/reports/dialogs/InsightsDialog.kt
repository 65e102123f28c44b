/*
 * Full-screen dialog that shows insights from InsightsViewModel. It is opened through show, which
 * packs the title, key, entity and types into its arguments. Clicks on back, maximize, dismiss and
 * list rows go to the view model. The dialog redraws itself from the loading flag and the
 * InsightsState it observes. updateState maps each state (Selecting, Viewing, Error) onto which
 * views are visible, the title, the HTML output and the list rows.
 */
package gr.dorbeno.sfa.activities.reports.dialogs

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.activities.reports.adapters.InsightSelectAdapter
import gr.dorbeno.sfa.activities.reports.model.InsightsState
import gr.dorbeno.sfa.activities.reports.viewmodels.InsightsViewModel

class InsightsDialog : CoreDialogFragment<InsightsViewModel>() {

    companion object {

        const val TAG = "InsightsDialog"

        fun show(activity: FragmentActivity,
                 title: String,
                 key: String,
                 entity: String,
                 types: List<String>) {

            InsightsDialog().apply {
                arguments = InsightsViewModel.buildArgs(
                        title,
                        key,
                        entity,
                        types)
            }.show(activity.supportFragmentManager, TAG)
        }
    }

    override val layout = R.layout.dialog_insights

    override val fullScreen = true

    override val vmClass = InsightsViewModel::class.java

    /**
     * These lazy lookups call requireView, so they must only be used once the view exists, as in
     * initializeView and later.
     */
    private val title by lazy { requireView().findViewById<TextView>(R.id.insights_title) }

    private val output by lazy { requireView().findViewById<TextView>(R.id.insights_output) }

    private val dismiss: View by lazy { requireView().findViewById<View>(R.id.insights_dismiss) }

    private val loading: View by lazy { requireView().findViewById<View>(R.id.loading) }

    private val back: Button by lazy { requireView().findViewById<Button>(R.id.insights_back) }

    private val select: RecyclerView by lazy {
        requireView().findViewById<RecyclerView>(R.id.insights_select)
    }

    private val adapter: InsightSelectAdapter by lazy {
        // Row taps go straight to vm.itemSelected, and the dialog redraws when the resulting state
        // arrives.
        InsightSelectAdapter { vm.itemSelected(it) }
    }

    private val maximize: ImageButton by lazy {
        requireView().findViewById<ImageButton>(R.id.insights_maximize)
    }

    override fun initializeView(state: Bundle?) {

        // Lets links inside the rendered HTML be tapped.
        output.movementMethod = LinkMovementMethod.getInstance()
        select.adapter = adapter
        back.text = getString(back.text.toString())
    }

    override fun setUpListeners() {

        back.setOnClickListener { vm.back() }
        maximize.setOnClickListener { vm.toggleMaximize() }
        dismiss.setOnClickListener { vm.dismiss() }
    }

    override fun setUpObservers(vm: InsightsViewModel) {

        observe(vm.loading) {
            loading.visibility = if (it) View.VISIBLE else View.GONE
        }
        observe(vm.state, ::updateState)
    }

    private fun updateState(state: InsightsState) {

        val isSelecting = state is InsightsState.Selecting
        output.visibility = if (isSelecting) View.GONE else View.VISIBLE
        val error = state is InsightsState.Error
        val data: String? = when (state) {
            is InsightsState.Error -> state.message
            is InsightsState.Viewing -> state.data
            is InsightsState.Selecting -> null
        }
        // With no data (Selecting), the old output text is kept but hidden by the visibility set
        // above.
        data?.let {
            // FROM_HTML_MODE_LEGACY needs API 24; older devices use the one-argument overload.
            output.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(data, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(data)
            }
        }
        // Any state other than Selecting submits an empty list, which clears the rows.
        val items = (state as? InsightsState.Selecting)?.items ?: emptyList()
        adapter.submitList(items)

        val viewing = state is InsightsState.Viewing
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no way
        // back.
        back.visibility = when {
            viewing -> View.VISIBLE
            // The cast holds because error is true only for Error.
            error && (state as InsightsState.Error).allowBack -> View.VISIBLE
            else -> View.INVISIBLE
        }
        select.visibility = if (isSelecting) View.VISIBLE else View.GONE
        maximize.visibility = if (viewing) View.VISIBLE else View.GONE
        // Both non-maximized cases use the same icon. For example, Viewing with maximized=true
        // shows the close-fullscreen icon and hides dismiss.
        val maximizedImage = when {
            viewing && (state as InsightsState.Viewing).maximized -> R.drawable.ic_close_fullscreen
            viewing -> R.drawable.ic_arrows_outward
            else -> R.drawable.ic_arrows_outward
        }

        maximize.setImageResource(maximizedImage)
        dismiss.visibility = when {
            viewing && (state as InsightsState.Viewing).maximized -> View.GONE
            else -> View.VISIBLE
        }
        // Errors clear the title. The else branch can only be Viewing, because Error and Selecting
        // are handled first.
        title.text = when {
            error -> ""
            isSelecting -> (state as InsightsState.Selecting).title
            else -> (state as InsightsState.Viewing).title
        }
    }
}
