package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Orders open documents by residual, smallest first; the cast throws for elements of any other
 * type.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByClosure3<T> : Comparator<T> {
    override fun compare(p0: T, p1: T) = compareValues((p0 as OpenDocumentData).residual, (p1 as OpenDocumentData).residual)
}
