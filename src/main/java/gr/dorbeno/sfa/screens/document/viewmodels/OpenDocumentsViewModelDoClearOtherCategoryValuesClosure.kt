/*
 * Predicate that selects entries on the current line whose ids appear in two separate lists, one
 * for category ids and one for trade ids, keeping the two kinds apart.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentLineData
import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData

internal class OpenDocumentsViewModelDoClearOtherCategoryValuesClosure(private val currentLine: OpenDocumentLineData,
                                         private val otherCategoryIds: List<String>,
                                         private val otherTradeIds: List<String>)
    : (OpenDocumentPaymentData) -> Boolean {
    override fun invoke(it: OpenDocumentPaymentData) =
            if (it.lineId != currentLine.lineId)
                false
            else
                if (it.isCategory) {
                    // Category ids are checked only against otherCategoryIds, so a trade id that
                    // happens to equal a category id does not match here.
                    otherCategoryIds.contains(it.id)
                } else {
                    otherTradeIds.contains(it.id)
                }
}
