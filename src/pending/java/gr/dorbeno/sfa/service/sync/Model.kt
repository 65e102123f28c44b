package gr.dorbeno.sfa.service.sync

/**
 * Children report their group's id as parent; groups report null parent and isGroup true.
 */
fun SyncJob.toProgress(): SyncProgress {
    return if (this is SyncChild) {
        SyncProgress(
            id = id,
            name = name,
            isGroup = false,
            description = description,
            progress = progress,
            parent = parent.id,
            status = status,
            error = error,
        )
    } else {
        SyncProgress(
            id = id,
            name = name,
            isGroup = true,
            description = description,
            progress = progress,
            parent = null,
            status = status,
            error = error,
        )
    }
}
