/*
 * Suspend function that builds a ViewEntity from a fixed model path and returns its query info's
 * query as text. It does not use the scope argument.
 */
package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelBuildSalesWidgetQueryClosure() : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return ViewEntity("anew/models/sales_value.tbd").queryInfo.query.toString()
    }
}
