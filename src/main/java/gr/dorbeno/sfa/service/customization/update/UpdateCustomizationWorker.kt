package gr.dorbeno.sfa.service.customization.update

import gr.dorbeno.sfa.data.repos.UpdateServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Worker helper class for [UpdateCustomizationService]
 *
 */
internal class UpdateCustomizationWorker(
    private val parent: CoreService<UpdateCustomizationState>,
    private val repo: UpdateServiceRepository
) {
    private var workJob: Job? = null

    /**
     * Called from the parent service to start the downloading process
     */
    fun startDownloading(file: String) {
        // Foreground is entered before the coroutine is launched, so the service is already
        // promoted when the first state notification is posted.
        parent.started()
        // Only the latest job is kept; a second call replaces the reference without cancelling the
        // earlier one.
        workJob = parent.launch {
            downloadFile(file)
        }
    }

    /**
     * Step 1 - Downloading the configurations file from the [repo] and notifying the activity.
     * If any error occurs during download, its message is sent in the notification listener
     */
    private suspend fun downloadFile(file: String) {
        // Any failure in a step skips the remaining steps, so the file is never replaced after a
        // failed download.
        try {
            parent.sendState(UpdateCustomizationState.Downloading(file))
            // Step 1 - Downloading customization data
            repo.downloadCustomizationFile(file).getOrThrow

            // Step 2 - Replacing the customization file
            repo.replaceCustomizationFile(file).getOrThrow

            // Step 3 - Sending the [UpdateCustomizationState.Finished.Successfully] notification
            parent.sendState(UpdateCustomizationState.Finished.Successfully(file))
        } catch (e: Throwable) {
            // Catching Throwable also catches cancellation, so a cancelled run is logged and
            // reported as Failed.
            repo.logError(e)
            parent.sendState(
                UpdateCustomizationState.Finished.Failed(
                    e.message ?: Localization.translate("Άγνωστο Λάθος"), file
                )
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the foreground state is always
            // released.
            parent.finished()
        }
    }
}
