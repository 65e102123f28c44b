package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Comparator ordering by date descending, made by passing b before a to compareValues, which also
 * moves any null dates to the end.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as OpenDocumentData).date, (a as OpenDocumentData).date)
}
