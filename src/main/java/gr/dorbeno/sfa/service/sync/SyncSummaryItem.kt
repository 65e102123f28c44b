/*
 * Holds one sync summary row's outcome; count defaults to -1 when omitted.
 */
package gr.dorbeno.sfa.service.sync

data class SyncSummaryItem(val group: String?, val entity: String, val name: String, val success: Boolean, val count: Int = -1)
