package gr.dorbeno.sfa.data.repos

import java.util.Comparator

// Orders summary map entries by their string key
internal class ServiceRepositoryImplBuildSummaryInlinedSortedByClosure<T> : Comparator<T> {

    /**
     * Entries must be Map.Entry with String or null keys, else the casts throw. compareValues puts
     * a null key before any string.
     */
    override fun compare(o1: T, o2: T): Int {
        val first = (o1 as Map.Entry<*, *>).key as String?
        val second = (o2 as Map.Entry<*, *>).key as String?
        return compareValues(first, second)
    }
}
