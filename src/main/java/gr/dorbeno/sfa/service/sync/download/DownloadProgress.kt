/*
 * One download progress node; status defaults to NONE, duration to zero, children nest further
 * nodes.
 */
package gr.dorbeno.sfa.service.sync.download

import gr.dorbeno.sfa.service.sync.SyncStatus

data class DownloadProgress(val id: String, val description: String, val status: SyncStatus = SyncStatus.NONE, val duration: Long = 0, val error: Throwable? = null, val children: List<DownloadProgress> = listOf())
