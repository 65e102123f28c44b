/*
 * Converts a sync job into a SyncProgress row, the type that SyncClient.updateProgress receives.
 */
package gr.dorbeno.sfa.service.sync

fun SyncJob.toProgress(): SyncProgress {
    // A child points to its parent group through sectionId; any other job becomes a header row
    // with a null sectionId.
    return if (this is SyncChild) {
        SyncProgress(
            id = id,
            name = name,
            isHeader = false,
            description = description,
            progress = progress,
            sectionId = parent.id,
            status = status,
            error = error,
        )
    } else {
        SyncProgress(
            id = id,
            name = name,
            isHeader = true,
            description = description,
            progress = progress,
            sectionId = null,
            status = status,
            error = error,
        )
    }
}
