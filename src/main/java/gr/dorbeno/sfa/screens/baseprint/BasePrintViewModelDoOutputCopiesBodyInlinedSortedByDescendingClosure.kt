package gr.dorbeno.sfa.screens.baseprint

import gr.dorbeno.sfa.data.repos.entities.PrintLayout

/**
 * Descending order by PrintLayout.priority: t2 is compared to t1, so priority 5 sorts before 2.
 * Throws ClassCastException for non-PrintLayout items.
 */
class BasePrintViewModelDoOutputCopiesBodyInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(t1: T, t2: T): Int = t2.let { it as PrintLayout }.priority.compareTo(t1.let { it as PrintLayout }.priority)
}
