/*
 * Runs the customization upload as a coroutine launched on a CoreService parent and reports each
 * stage to it as an UploadCustomizationState through sendState. startUpload notifies the parent,
 * then launches the work and keeps its Job so that cancelUpload can cancel it.
 */
package gr.dorbeno.sfa.service.customization.upload

import gr.dorbeno.sfa.data.repos.UploadServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UploadCustomizationWorker(
    private val parent: CoreService<UploadCustomizationState>,
    private val repo: UploadServiceRepository
) {

    private var workJob: Job? = null

    fun startUpload() {
        parent.started()
        workJob = parent.launch {
            uploadCustomizations()
        }
    }

    fun cancelUpload() {
        workJob?.cancel()
    }

    private suspend fun uploadCustomizations() {
        try {
            parent.sendState(UploadCustomizationState.BuildingConfigs(0))
            // A failure thrown here or in a later step skips the remaining states and goes to the
            // catch block. The zip callback below halves its progress by integer division, so a
            // reported 99 becomes 49.
            val files = repo.getConfigFiles().getOrThrow
            // zipping fills the first half of the progress bar
            repo.zipConfigFiles(files, CONFIG_FILE) { progress ->
                parent.sendState(UploadCustomizationState.BuildingConfigs(progress / 2))
            }.getOrThrow

            // The state moves straight to Uploading with -1 as its progress value; no 50 is sent
            // when zipping ends.
            parent.sendState(UploadCustomizationState.Uploading(-1))
            repo.sendFile(CONFIG_FILE).getOrThrow
            parent.sendState(UploadCustomizationState.Finished.Successfully)
        } catch (thr: Throwable) {
            repo.logError(thr)
            parent.sendState(UploadCustomizationState.Finished.Failed(thr.message ?: Localization.translate("Άγνωστο Λάθος")))
        } finally {
            // Runs after success and after failure, so the parent is told that the run has ended
            // in both cases.
            parent.finished()
        }
    }

    companion object {
        private const val CONFIG_FILE = "DeviceConfigs.zip"
    }

}
