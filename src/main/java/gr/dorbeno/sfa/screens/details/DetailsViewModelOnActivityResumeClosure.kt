/*
 * Loads the detail entity when the screen resumes. It fills the data manager on the IO dispatcher,
 * then publishes the resolved title, resolves the action variables against the filled row and
 * posts an EntityLoaded command carrying that row.
 */
package gr.dorbeno.sfa.screens.details

import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DetailsViewModelOnActivityResumeClosure(private val model: DetailsViewModel) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(model) {
            try {
                detailsCommand.entity?.let {
                    // This must complete before the steps below, because the title and the actions
                    // all read dataManager.dataRow, which this call fills.
                    withContext(Dispatchers.IO) {
                        it.fillDataManager(app, dataManager)
                    }

                    // put title
                    title.postValue(DataBindingResolver.resolve(detailsCommand.title, RowColumnBrowser(dataManager.dataRow)))
                    detailsCommand.actions.forEach { action -> action.resolveVariables(dataManager.dataRow) }
                    command.postValue(DetailsScreenCommand.EntityLoaded(dataManager.dataRow))

                }
            } finally {
                // Runs even when the entity is null or loading throws, so the loading flag is
                // always cleared.
                setLoading(false)
            }
        }
    }
}
