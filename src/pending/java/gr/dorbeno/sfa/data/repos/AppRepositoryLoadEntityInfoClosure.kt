package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import kotlinx.coroutines.CoroutineScope

internal class AppRepositoryLoadEntityInfoClosure(
    private val entity: ViewEntity
) : suspend (CoroutineScope) -> Any? {

    /**
     * No work is done in the scope; the entity's queryInfo is returned as it stands.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = entity.queryInfo
}
