/*
 * Predicate that keeps payment entries of the current line that are either the given category's
 * own entry or a trade entry whose id is the tradeId of one of the given documents.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentCategoryData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLineData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData

internal class OpenDocumentsViewModelChangeCategoryValueClosure(private val currentLine: OpenDocumentLineData
                                    , private val category: OpenDocumentCategoryData
                                    , private val documents: List<OpenDocumentData>)
    : (OpenDocumentPaymentData) -> Boolean {
    override fun invoke(it: OpenDocumentPaymentData) =
            if (it.lineId != currentLine.lineId)
                false
            else
                if (it.isCategory) {
                    it.id == category.id
                } else {
                    // Trade entries match by id against each document's tradeId, so an empty
                    // documents list lets only the category entry through.
                    documents.map { it.tradeId }.contains(it.id)
                }
}
