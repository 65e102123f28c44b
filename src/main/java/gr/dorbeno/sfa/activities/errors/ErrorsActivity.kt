package gr.dorbeno.sfa.activities.errors

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.errors.commands.ErrorScreenCommand
import gr.dorbeno.sfa.activities.errors.fragments.ErrorDisplayFragment
import gr.dorbeno.sfa.activities.errors.fragments.ErrorListFragment
import gr.dorbeno.sfa.activities.errors.viewmodels.ErrorsViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.util.UUID

/**
 * Listing of available exceptions
 */
class ErrorsActivity : CoreActivity<ErrorsViewModel>() {

	override val layout: Int = R.layout.activity_errors
	override val vmClass = ErrorsViewModel::class.java

	private val loading: View by lazy { findViewById<View>(R.id.loading) }

	private var toast: Toast? = null

	override fun initializeView(state: Bundle?) {
		// Check if we're being restored from a previous state and then we don't need to do anything and
		// Android will reconnect all the Fragment
		if (state == null) {
			// Only on a fresh start; after recreation the FragmentManager restores the list
			// fragment, and replacing it again would stack a duplicate.
			supportFragmentManager.beginTransaction()
				.replace(
					R.id.errors_content, ErrorListFragment.newInstance(),
					"ErrorListFragment"
				)
				.commit()
		}
	}

	override fun setUpObservers(viewModel: ErrorsViewModel) {

		viewModel.loading.observe(
			this,
			Observer { isLoading -> loading.visibility = if (isLoading) View.VISIBLE else View.GONE })

	}

	/**
	 * Returns true only for error screen commands; any other command yields false so it is left
	 * unhandled here.
	 */
	override fun executeCommand(cmd: ScreenCommand): Boolean {

		when (cmd) {
			is ErrorScreenCommand.DisplayError -> {
				showDetails(cmd.id)
			}
			is ErrorScreenCommand.ShowMessage -> {
				toastMessage(cmd.message)
			}
			else -> return false
		}

		return true
	}

	private fun toastMessage(msg: String) {
		// Cancels the previous toast so rapid messages replace each other instead of queuing up.
		toast?.cancel()
		toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
		toast?.show()
	}

	/**
	 * Shows the details view of specific exception
	 */
	private fun showDetails(id: UUID) {
		val listFragment = supportFragmentManager.findFragmentByTag("ErrorListFragment")

		// Add the new fragment on top of the main fragment
		val transaction = supportFragmentManager.beginTransaction()
		// The list is hidden rather than removed, so it keeps its state and reappears when the
		// back stack pops the details fragment.
		listFragment?.let { transaction.hide(it) }
		// The details fragment is added on top and put on the back stack, so Back returns to the
		// list.
		transaction.add(R.id.errors_content, ErrorDisplayFragment.newInstance(id), "ErrorDisplayFragment")
			.addToBackStack(null)
			.commit()
	}
}
