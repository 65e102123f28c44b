package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Comparator ordering elements ascending by date; T is cast unchecked, so non-OpenDocumentData
 * elements throw ClassCastException, and compareValues puts null keys first.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as OpenDocumentData).date, (b as OpenDocumentData).date)
}
