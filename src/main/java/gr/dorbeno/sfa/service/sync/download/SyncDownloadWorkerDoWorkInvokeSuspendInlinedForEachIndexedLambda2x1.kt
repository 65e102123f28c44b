package gr.dorbeno.sfa.service.sync.download

/**
 * Connects to one profile before its data is downloaded; a failure is thrown to the caller.
 */
internal class SyncDownloadWorkerDoWorkInvokeSuspendInlinedForEachIndexedLambda2x1(
    private val profile: DownloadProfileData,
    private val worker: SyncDownloadWorker
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.connectToProfile(profile.id).getOrThrow
    }
}
