/*
 * Adapts loadConfigurationFileToXml into a suspend function from file name to Document with fixed
 * params, unwrapped by getOrThrow.
 */
package gr.dorbeno.sfa.data.repos

import org.w3c.dom.Document

internal class AppRepositoryLoadCommandCommandClosure2x1(private val repository: AppRepository, private val params: Map<String, String>?) : suspend (String) -> Document {

    override suspend fun invoke(file: String): Document = repository.loadConfigurationFileToXml(file, params).getOrThrow
}
