package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Arguments are swapped so dates sort newest first; a null date then lands after every non-null
 * one.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(p0: T, p1: T) = compareValues((p1 as OpenDocumentData).date, (p0 as OpenDocumentData).date)
}
