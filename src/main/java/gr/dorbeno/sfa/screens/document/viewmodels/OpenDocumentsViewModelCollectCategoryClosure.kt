/*
 * Predicate with the same matching rule as the clear-category closure: entries on the current line
 * that are the category entry with the given id, or trade entries of the given documents.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLineData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData

internal class OpenDocumentsViewModelCollectCategoryClosure(private val currentLine: OpenDocumentLineData
                                     , private val id: String
                                     , private val categoryDocs: List<OpenDocumentData>)
    : (OpenDocumentPaymentData) -> Boolean {
    /**
     * Other lines are rejected first; example: an entry whose id is in categoryDocs but whose
     * lineId differs returns false.
     */
    override fun invoke(it: OpenDocumentPaymentData): Boolean =
            if (it.lineId != currentLine.lineId)
                false
            else
                if (it.isCategory) {
                    it.id == id
                } else {
                    categoryDocs.map { it.tradeId }.contains(it.id)
                }
}
