/*
 * Predicate that selects, on the current line, the category entry whose id equals the given id
 * plus the trade entries of the given documents. Callers can use it to find every entry tied to
 * that category.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLineData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData

internal class OpenDocumentsViewModelClearCategoryClosure(private val currentLine: OpenDocumentLineData,
                                    private val id: String,
                                    private val categoryDocs: List<OpenDocumentData>)
    : (OpenDocumentPaymentData) -> Boolean {
    override fun invoke(it: OpenDocumentPaymentData) =
            if (it.lineId != currentLine.lineId)
                false
            else
                if (it.isCategory) {
                    it.id == id
                } else {
                    // A trade entry matches when its id equals some document's tradeId; with an
                    // empty categoryDocs list only the category entry itself can match.
                    categoryDocs.map { it.tradeId }.contains(it.id)
                }
}
