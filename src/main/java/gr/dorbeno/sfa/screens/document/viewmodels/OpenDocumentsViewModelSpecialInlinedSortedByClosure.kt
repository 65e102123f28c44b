package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Orders open documents by date, oldest first; a null date sorts before any non-null one, per
 * compareValues. Any element that is not OpenDocumentData throws ClassCastException.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(p0: T, p1: T) = compareValues((p0 as OpenDocumentData).date, (p1 as OpenDocumentData).date)
}
