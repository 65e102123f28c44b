package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Arguments are swapped so residuals sort largest first; the cast throws for elements of any other
 * type.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByDescendingClosure3<T> : Comparator<T> {
    override fun compare(p0: T, p1: T) = compareValues((p1 as OpenDocumentData).residual, (p0 as OpenDocumentData).residual)
}
