/*
 * Appends a new random UUID to each string it is given.
 */
package gr.dorbeno.sfa.data.repos

import java.util.UUID

internal object AppRepositoryResolveQueryClosure : (String) -> CharSequence {

    override fun invoke(it: String): CharSequence { return "$it${UUID.randomUUID()}" }
}
