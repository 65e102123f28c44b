/*
 * Progress row data that needs only section, text and status; other fields default to null, zero
 * or false.
 */
package gr.dorbeno.sfa.activities.sync.model

data class SyncProgressData(val sectionId: String, val entityId: String? = null, val text: String, val status: SyncProgress.Status, val error: Throwable? = null, val duration: Long = 0, val fullError: Boolean = false, val expanded: Boolean = false, val childCount: Int = 0, val parentIdx: Int? = null)
