/*
 * Selector that returns a document's residual, for use as the key when summing or comparing
 * documents by that value.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import java.math.BigDecimal

internal object OpenDocumentsViewModelChangeCategoryValueFinalValueClosure : (OpenDocumentData) -> BigDecimal {
    override fun invoke(doc: OpenDocumentData) = doc.residual
}
