package gr.dorbeno.sfa.data.repos

import java.util.Comparator

// Orders map entries by their String key
class SyncServiceRepositoryBuildSummaryInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Null keys sort before any non-null key; an entry whose key is not a String fails the
        // cast.
        return compareValues((first as Map.Entry<*, *>).key as String?, (second as Map.Entry<*, *>).key as String?)
    }
}
