package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import java.math.BigDecimal

/**
 * Yields a document's residual, summed to give a category's collectable total.
 */
internal object OpenDocumentsViewModelCollectCategoryTotalClosure : (OpenDocumentData) -> BigDecimal {
    override fun invoke(doc: OpenDocumentData) = doc.residual
}
