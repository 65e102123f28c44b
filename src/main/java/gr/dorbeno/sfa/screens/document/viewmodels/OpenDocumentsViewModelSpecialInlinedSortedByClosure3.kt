package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentData
import kotlin.comparisons.compareValues

/**
 * Comparator ordering elements ascending by residual; T is cast unchecked, so any other element
 * type throws ClassCastException, and compareValues puts null keys first.
 */
class OpenDocumentsViewModelSpecialInlinedSortedByClosure3<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as OpenDocumentData).residual, (b as OpenDocumentData).residual)
}
