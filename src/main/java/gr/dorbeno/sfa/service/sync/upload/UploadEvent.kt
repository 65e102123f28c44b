/*
 * A sealed set of upload events: a list of progress entries, a completed summary, or a failure.
 */
package gr.dorbeno.sfa.service.sync.upload

import gr.dorbeno.sfa.service.sync.SyncSummary

sealed class UploadEvent {
    data class Progress(val progress: List<UploadProgress>) : UploadEvent()
    data class Completed(val report: SyncSummary) : UploadEvent()
    data class Failed(val error: Throwable) : UploadEvent()
}
