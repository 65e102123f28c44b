package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentCategoryData
import kotlin.comparisons.compareValues

/**
 * Orders categories by code, ascending; a null code sorts first.
 */
class OpenDocumentsViewModelUpdateStateInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(p0: T, p1: T) = compareValues((p0 as OpenDocumentCategoryData).code, (p1 as OpenDocumentCategoryData).code)
}
