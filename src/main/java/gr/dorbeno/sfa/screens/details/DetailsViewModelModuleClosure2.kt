/*
 * Fetches the module from the repository and blocks the calling thread with runBlocking until the
 * suspending getModule call returns.
 */
package gr.dorbeno.sfa.screens.details

import gr.dorbeno.sfa.data.repos.DetailsRepository
import gr.dorbeno.sfa.data.repos.entities.Module
import kotlinx.coroutines.runBlocking

internal class DetailsViewModelModuleClosure2(private val repo: DetailsRepository) : () -> Module {
    override fun invoke(): Module = runBlocking { repo.getModule() }
}
