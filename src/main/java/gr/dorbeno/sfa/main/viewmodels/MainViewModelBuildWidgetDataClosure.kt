/*
 * Suspend loader that loads the given entity into a fresh CursorRow using the view model's app.
 */
package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.db.cursor.CursorRow
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelBuildWidgetDataClosure(private val viewModel: MainViewModel, private val entity: ViewEntity) : suspend (CoroutineScope) -> CursorRow {
    override suspend fun invoke(scope: CoroutineScope): CursorRow {
        // If load yields null, an empty CursorRow is returned instead, so callers never receive
        // null.
        return entity.load(viewModel.app, CursorRow()) ?: CursorRow()
    }
}
