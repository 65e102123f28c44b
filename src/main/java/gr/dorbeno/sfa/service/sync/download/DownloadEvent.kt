package gr.dorbeno.sfa.service.sync.download

import gr.dorbeno.sfa.service.sync.SyncSummary

// Events that can occur for the download worker
sealed class DownloadEvent {
    /**
     * Each snapshot carries the whole progress tree, not just the entries that changed.
     */
    data class Progress(val progress: List<DownloadProgress>): DownloadEvent()
    data class Completed(val report: SyncSummary): DownloadEvent()
    data class Failed(val error: Throwable): DownloadEvent()
    object Cancelled: DownloadEvent()
}
