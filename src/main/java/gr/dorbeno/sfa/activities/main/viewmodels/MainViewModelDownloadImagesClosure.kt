/*
 * Downloads image files for every profile the repository returns, shows combined progress through
 * the view model's dialog LiveData, and collects each download's Int result into downloadedFiles.
 * It first removes existing images at the first entry's second value, then connects to each
 * profile in turn and fetches every pair in downloadFileInfo. Each download's progress is mapped
 * onto its own equal slice of 0–100. Errors go to reportError, and the dialog and loading state
 * are reset however the run ends.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import gr.dorbeno.sfa.activities.main.model.MainDialog
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelDownloadImagesClosure(
    private val viewModel: MainViewModel,
    private val downloadFileInfo: List<Pair<String, String>>,
    private val downloadedFiles: MutableList<Int>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Remove existing image files before the download starts
            viewModel.repo.removeImageFiles(downloadFileInfo[0].second)

            // getOrThrow turns a failed lookup into a throw that the catch below reports.
            val profiles = viewModel.repo.getAllProfiles()
                .getOrThrow("Υπήρξε πρόβλημα κατά την ανάκτηση δεδομένων προφίλ")

            // Progress share of each (profile, file) download
            val progressShare = 100 / (downloadFileInfo.size * profiles.size)

            for ((profileIndex, profile) in profiles.withIndex()) {
                viewModel.repo.connectToProfile(profile.id)
                    .getOrThrow("Υπήρξε πρόβλημα κατά την σύνδεση με το προφίλ %s", profile.name)

                for ((fileIndex, imagesApi) in downloadFileInfo.withIndex()) {
                    val downloadedFile =
                        viewModel.repo.retrieveImageFiles(imagesApi.first, imagesApi.second) { text, percent ->
                            if (percent < 0) {
                                viewModel._mainDialog.postValue(MainDialog.ImageDownload(text, -1))
                            } else {
                                // Adds the slices already finished to this file's share. For
                                // example, with profile 1, file 0, 2 files, a share of 16 and 50%,
                                // the total is (1*2+0)*16 + 50*16/100 = 32 + 8 = 40.
                                val totalPercent =
                                    ((profileIndex * downloadFileInfo.size) + fileIndex) * progressShare + ((percent * progressShare) / 100)
                                viewModel._mainDialog.postValue(
                                    MainDialog.ImageDownload(
                                        text,
                                        totalPercent.coerceIn(0, 100)
                                    )
                                )
                            }
                        }

                    when {
                        // An error from any download stops all remaining profiles and files.
                        downloadedFile.hasError -> throw downloadedFile.error!!
                        // A result of -1 or -2 shows a message and returns before the summary. The
                        // finally block still runs.
                        downloadedFile.getOrNull() == -1 -> {
                            viewModel.showMessage(
                                "Η διαδικασία εξαγωγής των " +
                                        "φωτογραφιών είναι σε εξέλιξη. Παρακαλώ δοκιμάστε " +
                                        "σε λίγο"
                            )
                            return
                        }

                        downloadedFile.getOrNull() == -2 -> {
                            viewModel.showMessage(
                                "Η διαδικασία διήρκεσε περισσότερο από το αναμενόμενο" +
                                        " και διακόπηκε. (χρονικό όριο λήψης)"
                            )
                            return
                        }

                        else -> downloadedFiles.add(downloadedFile.value)
                    }
                }
            }

            // Reads the first two values that were added, so it relies on at least two successful
            // downloads.
            viewModel.showMessage(
                viewModel.getString(
                    "Έγινε λήψη %s φωτογραφιών και %s φωτογραφιών κατηγοριών",
                    downloadedFiles[0].toString(),
                    downloadedFiles[1].toString()
                )
            )
        } catch (t: Throwable) {
            viewModel.reportError(t)
        } finally {
            // Runs on success, on an early return and on an error, so the dialog is dismissed and
            // loading ends each time.
            viewModel._mainDialog.postValue(null)

            viewModel.setLoading(false)
        }
    }
}
