package gr.dorbeno.sfa.screens.baseprint

import gr.dorbeno.sfa.data.repos.entities.PrintLayout

/**
 * Descending order by PrintLayout.priority: b is compared to a, so priority 5 sorts before 2.
 * Throws ClassCastException for non-PrintLayout items.
 */
class BasePrintViewModelDoOutputCopiesBodyInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = b.let { it as PrintLayout }.priority.compareTo(a.let { it as PrintLayout }.priority)
}
