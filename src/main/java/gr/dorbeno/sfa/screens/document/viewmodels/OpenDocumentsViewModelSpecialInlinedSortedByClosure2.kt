package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Comparator ordering elements ascending by amount; T is cast unchecked, so any other element type
 * throws ClassCastException, and compareValues puts null keys first.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByClosure2<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as OpenDocumentData).amount, (b as OpenDocumentData).amount)
}
