package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Comparator ordering by residual descending, made by passing b before a to compareValues, which
 * also moves any null residuals to the end.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByDescendingClosure3<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as OpenDocumentData).residual, (a as OpenDocumentData).residual)
}
