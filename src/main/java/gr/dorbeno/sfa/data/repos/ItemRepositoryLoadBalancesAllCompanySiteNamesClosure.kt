/*
 * Converts a UUID to a CharSequence by returning its toDbVal database representation.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.utils.toDbVal
import java.util.UUID

internal object ItemRepositoryLoadBalancesAllCompanySiteNamesClosure : (UUID) -> CharSequence {
    override fun invoke(it: UUID): CharSequence = it.toDbVal()
}
