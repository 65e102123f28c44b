package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentCategoryData
import kotlin.comparisons.compareValues

/**
 * Comparator ordering categories ascending by code; elements are cast unchecked to
 * OpenDocumentCategoryData, and compareValues puts null codes first.
 */
class OpenDocumentsViewModelUpdateStateInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as OpenDocumentCategoryData).code, (b as OpenDocumentCategoryData).code)
}
