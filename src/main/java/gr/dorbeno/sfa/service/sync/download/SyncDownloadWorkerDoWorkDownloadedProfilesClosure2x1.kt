/*
 * Fetches the profiles from the worker's repository and returns the list that getOrThrow yields.
 */
package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkDownloadedProfilesClosure2x1(
    private val worker: SyncDownloadWorker
) : suspend () -> List<DownloadProfileData> {
    override suspend operator fun invoke(): List<DownloadProfileData> = worker.repo.getAllProfiles().getOrThrow
}
