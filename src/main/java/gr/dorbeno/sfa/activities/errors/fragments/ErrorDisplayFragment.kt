/*
 * Shows one stored error's time, message and stack trace, with a menu action to send it.
 * newInstance packs the error id into arguments through the view model's buildArgs, and the view
 * model publishes an ErrorDetail on content. The observer passes that to setValues, which fills
 * the three lazily found TextViews.
 */
package gr.dorbeno.sfa.activities.errors.fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.TextView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.errors.models.ErrorDetail
import gr.dorbeno.sfa.activities.errors.viewmodels.ErrorDisplayViewModel
import java.util.UUID

class ErrorDisplayFragment : CoreFragment<ErrorDisplayViewModel>() {

    companion object {
        const val TAG = "ErrorDisplayFragment"
        fun newInstance(id: UUID): ErrorDisplayFragment {
            return ErrorDisplayFragment().apply {
                arguments = ErrorDisplayViewModel.buildArgs(id)
            }
        }
    }

    override val vmClass = ErrorDisplayViewModel::class.java
    override val layout: Int = R.layout.fragment_errors_display
    override val optionsMenuId: Int = R.menu.error_display

    /**
     * Each lazy lookup caches the view it finds on first access, and requireView throws if that
     * first access comes before the view exists or after it is gone.
     */
    private val stacktrace: TextView by lazy { requireView().findViewById<TextView>(R.id.stacktrace) }
    private val timeStamp: TextView by lazy { requireView().findViewById<TextView>(R.id.timestamp) }
    private val message: TextView by lazy { requireView().findViewById<TextView>(R.id.message) }

    override fun initializeView(savedInstanceState: Bundle?) {
        stacktrace.movementMethod = ScrollingMovementMethod()
    }

    override fun setUpObservers(vm: ErrorDisplayViewModel) {
        super.setUpObservers(vm)
        observe(vm.content) {
            setValues(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.error_display, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Each title is replaced by what getString returns for the title's current text.
            item.title = getString("${item.title}")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.action_send_exception -> {
                // Returning true marks the item as handled, so the super implementation is
                // skipped.
                vm.sendException();true
            }
            else -> super.onOptionsItemSelected(item)
        }

    private fun setValues(errorEntity: ErrorDetail?) {
        // A null detail clears only the stack trace and returns early.
        if (errorEntity == null) {
            stacktrace.text = ""
            return
        }
        timeStamp.text = errorEntity.time
        message.text = errorEntity.message
        stacktrace.text = errorEntity.stacktrace
    }
}
