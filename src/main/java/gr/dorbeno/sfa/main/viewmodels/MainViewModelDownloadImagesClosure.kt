/*
 * Downloads image files one by one and reports progress through the view model's main dialog. It
 * turns loading on and removes existing images using the first entry's second part. It then
 * retrieves each pair in order and adds each returned count to downloadedFiles. A result of -1 or
 * -2 shows a message and stops early. Any thrown error is reported, and the dialog is cleared and
 * loading turned off in every case.
 */
package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.main.model.MainDialog
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelDownloadImagesClosure(private val viewModel: MainViewModel, private val downloadFileInfo: List<Pair<String, String>>, private val maxPerSegment: Int, private val downloadedFiles: MutableList<Int>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.setLoading(true)
        try {

            // Remove previous images
            viewModel.repo.removeImageFiles(downloadFileInfo[0].second)

            // downloading new images
            for ((idx, fileInfo) in downloadFileInfo.withIndex()) {
                val res = viewModel.repo.retrieveImageFiles(fileInfo.first, fileInfo.second) { message, progress ->
                    if (progress < 0)
                        // A negative progress posts the message with -1 in place of a percent.
                        viewModel.mainDialog.postValue(MainDialog.ImageDownload(message, -1))
                    else {
                        // each file fills its own segment of the overall percentage
                        val percent = (idx * maxPerSegment + progress * maxPerSegment / 100).coerceIn(0, 100)
                        viewModel.mainDialog.postValue(MainDialog.ImageDownload(message, percent))
                    }
                }
                if (res.hasError) {
                    // Throwing sends the error to the catch below, which reports it.
                    throw res.error!!
                }
                when (res.orNull) {
                    -1 -> {
                        viewModel.showMessage(viewModel.getString(R.string.items_images_not_ready))
                        // A return inside try still runs the finally block, so the dialog and
                        // loading state are reset.
                        return
                    }
                    -2 -> {
                        viewModel.showMessage(viewModel.getString(R.string.response_read_timeout))
                        return
                    }
                    else -> {
                        downloadedFiles.add(res.value!!)
                    }
                }
            }

            // Reads the first two counts. If fewer than two are present, the index exception is
            // caught and reported.
            viewModel.showMessage(viewModel.app.getString(R.string.total_images_downloaded, downloadedFiles[0], downloadedFiles[1]))
        } catch (e: Throwable) {
            viewModel.reportError(e)
        } finally {
            viewModel.mainDialog.postValue(null)
            viewModel.setLoading(false)
        }
    }
}
