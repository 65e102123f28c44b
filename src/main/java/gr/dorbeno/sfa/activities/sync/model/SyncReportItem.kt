/*
 * Sync report rows as a closed set: groups carry finished and expanded flags, while entities carry
 * optional statistics.
 */
package gr.dorbeno.sfa.activities.sync.model

sealed class SyncReportItem {
    data class Group(val id: String,
                     val name: String,
                     val finished: Boolean,
                     val expanded: Boolean) : SyncReportItem()

    /**
     * Name, time, records and success stay null when they are not given.
     */
    data class Entity(val entity: String,
                      val name: String? = null,
                      val time: Long? = null,
                      val records: Int? = null,
                      val success: Boolean? = null,
                      val isLast: Boolean = false) : SyncReportItem()
}
