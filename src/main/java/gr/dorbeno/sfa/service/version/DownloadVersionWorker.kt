/*
 * Downloads the app package on the parent service's coroutine scope, reporting progress and the
 * outcome to the parent as DownloadVersionState values, between parent.started() and
 * parent.finished().
 */
package gr.dorbeno.sfa.service.version

import gr.dorbeno.sfa.data.repos.VersionServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DownloadVersionWorker(
    private val parent: CoreService<DownloadVersionState>,
    private val repo: VersionServiceRepository
) {
    private var workJob: Job? = null

    fun startDownload() {
        parent.started()
        // Only the latest job is kept, so cancelDownload cancels that one.
        workJob = parent.launch { downloadVersion() }
    }

    fun cancelDownload() {
        workJob?.cancel()
    }

    private suspend fun downloadVersion() {
        try {
            parent.sendState(DownloadVersionState.Downloading(0))

            // Progress uses integer division by three, so 100 is reported as 33.
            repo.downloadVersion(VERSION_FILE) { percentage ->
                parent.sendState(DownloadVersionState.Downloading(percentage / 3))
            }.getOrThrow

            parent.sendState(DownloadVersionState.Finished.Successfully)

        } catch (exception: Throwable) {
            repo.logError(exception)
            parent.sendState(DownloadVersionState.Finished.Failed(exception.message ?: Localization.translate("Άγνωστο Λάθος")))
        } finally {
            // Runs on success, failure and cancellation.
            parent.finished()
        }
    }

    companion object {
        const val VERSION_FILE = "app.apk"
    }
}
