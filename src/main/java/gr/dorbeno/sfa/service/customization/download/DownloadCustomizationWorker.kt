/*
 * Runs a customization update as one coroutine on the parent service. It downloads an archive,
 * extracts it and replaces the current customizations, then stores the new version. Each stage's
 * progress is sent to the parent as Downloading states, and the run ends in a Finished state.
 */
package gr.dorbeno.sfa.service.customization.download

import gr.dorbeno.sfa.data.repos.DownloadServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DownloadCustomizationWorker(
    private val parent: CoreService<DownloadCustomizationState>,
    private val repo: DownloadServiceRepository,
) {
    fun startDownload(forcedDownload: Boolean = false) {
        parent.started()

        // Each call overwrites workJob, so cancelDownload reaches only the most recent launch.
        workJob = parent.launch {
            downloadCustomizations(forcedDownload)
        }
    }

    fun cancelDownload() {
        workJob?.cancel()
    }


    private var workJob: Job? = null

    // Download, extract and replace each report a third of the overall progress.
    private suspend fun downloadCustomizations(forcedDownload: Boolean = false) = try {
        parent.sendState(DownloadCustomizationState.Downloading(0))
        val downloadCustomizationsResult =
            repo.downloadCustomizations(CUSTOMIZATION_FILE, forcedDownload) { perc ->
                parent.sendState(DownloadCustomizationState.Downloading((perc / 3)))
            }
        // The version is stored only after all three stages return success.
        val versionToSet = downloadCustomizationsResult.getOrThrow
        repo.extractCustomizations(CUSTOMIZATION_FILE) { perc ->
            parent.sendState(DownloadCustomizationState.Downloading(33 + (perc / 3)))
        }.getOrThrow


        repo.replaceCustomizations { perc ->
            parent.sendState(DownloadCustomizationState.Downloading(66 + (perc / 3)))
        }.getOrThrow

        repo.setCustomsVersion(versionToSet)
        parent.sendState(DownloadCustomizationState.Finished.Successfully)
    } catch (e: Throwable) {
        // Any Throwable, cancellation included, is logged and reported as Failed, with a
        // translated fallback when the message is null.
        repo.logError(e)
        parent.sendState(
            DownloadCustomizationState.Finished.Failed(
                error = e.message
                    ?: Localization.translate("Άγνωστο Λάθος")
            )
        )
    } finally {
        // Runs on every path, pairing with started in startDownload.
        parent.finished()
    }

    companion object {
        private const val CUSTOMIZATION_FILE = "customizations.zip"
    }
}
