/*
 * Exposes a view entity's existing query info as a suspend function over a coroutine scope,
 * ignoring the scope.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import kotlinx.coroutines.CoroutineScope

internal class AppRepositoryLoadEntityInfoClosure(
    private val entity: ViewEntity
) : suspend (CoroutineScope) -> ViewEntity.QueryInfo? {

    override suspend fun invoke(scope: CoroutineScope): ViewEntity.QueryInfo? = entity.queryInfo
}
