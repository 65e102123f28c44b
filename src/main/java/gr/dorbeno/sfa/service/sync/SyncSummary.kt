/*
 * Holds a sync result: time, upload flag, items and duplicate strings.
 */
package gr.dorbeno.sfa.service.sync

data class SyncSummary(
    val time: Long, val upload: Boolean,
    val items: List<SyncSummaryItem>,
    val duplicates: List<String>
)
