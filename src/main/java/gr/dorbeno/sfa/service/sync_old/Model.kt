package gr.dorbeno.sfa.service.sync_old

/**
 * Children carry their parent's id so a client can nest them; groups get isHeader true and no
 * sectionId.
 */
fun SyncJob.toProgress(): SyncProgress {
    return if (this is SyncChild) {
        SyncProgress(id = id,
                name = name,
                isHeader = false,
                description = description,
                progress = progress,
                sectionId = parent?.id,
                status = status,
                error = error)
    } else {
        SyncProgress(id = id, name = name, isHeader = true, description = description, progress = progress, sectionId = null, status = status, error = error)
    }
}
