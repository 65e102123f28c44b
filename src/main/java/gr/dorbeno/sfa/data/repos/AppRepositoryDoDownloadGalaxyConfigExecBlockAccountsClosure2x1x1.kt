/*
 * Maps a fund account to its account id, in the shape of a joinToString transform.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.FundAccount

internal object AppRepositoryDoDownloadGalaxyConfigExecBlockAccountsClosure2x1x1 : (FundAccount) -> CharSequence {
    override fun invoke(it: FundAccount): CharSequence = it.accountId
}
