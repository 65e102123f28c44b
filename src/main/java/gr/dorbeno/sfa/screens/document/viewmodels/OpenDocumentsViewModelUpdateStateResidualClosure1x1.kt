/*
 * Selector that returns a document's residual, for use as the key when summing or ordering
 * documents by it.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import java.math.BigDecimal

internal object OpenDocumentsViewModelUpdateStateResidualClosure1x1 : (OpenDocumentData) -> BigDecimal {
    override fun invoke(doc: OpenDocumentData) = doc.residual
}
