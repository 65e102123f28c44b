/*
 * Predicate that matches only the given category's entry on the current line; trade entries never
 * match, unlike in the variants that also take document lists.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentCategoryData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLineData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData

internal class OpenDocumentsViewModelChangeValueClosure(private val currentLine: OpenDocumentLineData
                                    , private val category: OpenDocumentCategoryData)
    : (OpenDocumentPaymentData) -> Boolean {
    /**
     * The line check runs first, so an entry with the category's id on another line still yields
     * false.
     */
    override fun invoke(it: OpenDocumentPaymentData) =
            if (it.lineId != currentLine.lineId)
                false
            else
                it.isCategory && (it.id == category.id)
}
