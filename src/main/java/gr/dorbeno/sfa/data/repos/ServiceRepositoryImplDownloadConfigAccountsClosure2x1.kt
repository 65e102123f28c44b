/*
 * Stateless function returning a fund account's account id.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.FundAccount

internal object ServiceRepositoryImplDownloadConfigAccountsClosure2x1 : (FundAccount) -> String {
    override fun invoke(it: FundAccount): String = it.accountId
}
