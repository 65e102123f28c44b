/*
 * Serves as the parent of ErrorListFragment and turns its callbacks into screen actions. A
 * selected error id becomes a DisplayError command, while loading and message requests pass to
 * CoreViewModel's setLoading and showToast.
 */
package gr.dorbeno.sfa.activities.errors.viewmodels

import android.app.Application
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.errors.commands.ErrorScreenCommand
import gr.dorbeno.sfa.activities.errors.fragments.ErrorListFragment
import gr.dorbeno.sfa.data.repos.ErrorsRepository
import java.util.UUID

class ErrorsViewModel(
    app: Application,
    repo: ErrorsRepository,
    runInit: Boolean = false
) : CoreViewModel<ErrorsRepository>(app, repo, runInit), ErrorListFragment.ErrorListParent {

    override fun errorSelected(id: UUID) {
        // postValue lets this be called from any thread.
        command.postValue(ErrorScreenCommand.DisplayError(id))
    }

    override fun showLoading(show: Boolean) {
        setLoading(show)
    }

    override fun displayMessage(message: String) {
        showToast(message)
    }

}
