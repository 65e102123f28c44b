package gr.dorbeno.sfa.service.sync.upload

import gr.dorbeno.sfa.service.sync.SyncStatus

/**
 * Upload progress information
 */
data class UploadProgress(
    val entity: String,
    val id: String,
    val description: String,
    val status: SyncStatus = SyncStatus.NONE,
    val error: Throwable?
)
