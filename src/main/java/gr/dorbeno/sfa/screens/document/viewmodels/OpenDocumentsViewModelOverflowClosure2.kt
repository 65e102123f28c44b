/*
 * Supplier that reads the repository's allowOverflow flag at each call instead of capturing it
 * when constructed.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.DocumentRepository

internal class OpenDocumentsViewModelOverflowClosure2(private val repo: DocumentRepository) : () -> Boolean {
    override fun invoke() = repo.allowOverflow
}
