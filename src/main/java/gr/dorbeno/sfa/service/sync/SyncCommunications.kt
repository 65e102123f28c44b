/*
 * Connects sync callers with the WorkManager download and upload workers. Callers send download
 * commands through a buffered shared flow. Worker-side code reports results through internal
 * methods that overwrite two state flows holding only the latest download or upload event.
 * startDownload and startUpload enqueue unique work. If a matching run is already in progress,
 * they return that run's id instead of starting a new one.
 */
package gr.dorbeno.sfa.service.sync

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import gr.dorbeno.sfa.service.sync.download.DownloadCommand
import gr.dorbeno.sfa.service.sync.download.DownloadEvent
import gr.dorbeno.sfa.service.sync.download.DownloadProgress
import gr.dorbeno.sfa.service.sync.download.SyncDownloadWorker
import gr.dorbeno.sfa.service.sync.upload.SyncUploadWorker
import gr.dorbeno.sfa.service.sync.upload.UploadEvent
import gr.dorbeno.sfa.service.sync.upload.UploadProgress
import java.util.UUID
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Class used for all communication between sync work manager and other parts of the service.
 *
 *
 * Also manages some other work of the worker manager.
 */
object SyncCommunications {
    private const val DOWNLOAD_SYNC_NAME = "sfa_download_sync_once"
    private const val UPLOAD_SYNC_NAME = "sfa_upload_sync"
    private const val DOWNLOAD_PERIODIC_SYNC_NAME = "sfa_sync_schedule"

    /**
     * There is no replay and there are 64 buffer slots that drop the oldest entry, so emitting
     * never suspends. A command sent while nothing collects is lost.
     */
    private val _commandFlow = MutableSharedFlow<DownloadCommand>(
        replay = 0, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val commandFlow: Flow<DownloadCommand> = _commandFlow

    internal suspend fun downloadCompleted(summary: SyncSummary) {
        _downloadFlow.emit(DownloadEvent.Completed(summary))
    }

    internal suspend fun downloadCancelled() {
        _downloadFlow.emit(DownloadEvent.Cancelled)
    }

    internal suspend fun downloadFailed(error: Throwable) {
        _downloadFlow.emit(DownloadEvent.Failed(error))
    }

    internal suspend fun publishDownloadProgress(progress: List<DownloadProgress>) {
        _downloadFlow.emit(DownloadEvent.Progress(progress))
    }

    /**
     * As a StateFlow, this keeps only the newest event and skips one equal to the current value.
     * Resetting it to null lets a repeated identical event reach collectors again.
     */
    private val _downloadFlow = MutableStateFlow<DownloadEvent?>(null)

    val downloadFlow: StateFlow<DownloadEvent?> = _downloadFlow

    data class DownloadEntity(val group: String, val entities: List<String>, val selected: Boolean)

    @Throws(InterruptedException::class, ExecutionException::class)
    fun startDownload(context: Context, entities: List<DownloadEntity>): UUID {
        /**
         * This string is built only for the tag hash, from the data-class toString of each entity.
         * Sorting by group makes two lists with the same groups in different order give the same
         * tag. Entities sharing a group keep their input order.
         */
        val entitiesString = entities
            .sortedBy { it.group }
            .joinToString(",")

        val workManager = WorkManager.getInstance(context)

        /**
         * get() blocks the calling thread until WorkManager answers, which is where the declared
         * exceptions come from.
         */
        val workInfo = workManager.getWorkInfosForUniqueWork(DOWNLOAD_SYNC_NAME).get()


        // Set a tag with the hashcode of the entities to be downloaded, to associate the running work to the current entities selected
        val hash = "data_tag" + entitiesString.hashCode()
        /**
         * A run is reused only if it carries the same tag and is RUNNING. An ENQUEUED or BLOCKED
         * run with the same tag still falls through and gets replaced.
         */
        val runningWork = workInfo.firstOrNull { !it.state.isFinished }
        if (runningWork != null
            && runningWork.tags.contains(hash)
            && runningWork.state == WorkInfo.State.RUNNING
        ) {
            // We return the id of the currently running work
            return runningWork.id
        }


        /**
         * Encodes each entity as group:flag:list, joined by '|'. For example, A selected with x,y
         * and B unselected with no entities gives "A:1:x,y|B:0:".
         */
        val encodedEntities = entities.joinToString("|") { "${it.group}:${if (it.selected) "1" else "0"}:${it.entities.joinToString(",")}" }
        val data =
            Data.Builder().put("entities", encodedEntities).build()

        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(SyncDownloadWorker::class.java)
            .setInputData(data)
            .addTag(hash)
            .build()

        /**
         * REPLACE cancels any unfinished work under this name, including a running one with a
         * different tag.
         */
        WorkManager.getInstance(context).enqueueUniqueWork(
            DOWNLOAD_SYNC_NAME,
            ExistingWorkPolicy.REPLACE,
            oneTimeWorkRequest
        )

        /**
         * The request id exists once build() returns, so it can be returned before the work
         * starts.
         */
        return oneTimeWorkRequest.id
    }

    /**
     * With the drop-oldest buffer, tryEmit never reports failure, so this returns true even when
     * no collector receives the command.
     */
    fun tryRetry(sectionId:String, id: String?):Boolean {
        return _commandFlow.tryEmit(DownloadCommand.Retry(sectionId, id))
    }

    suspend fun retry(sectionId:String, entityId:String?) {
        _commandFlow.emit(DownloadCommand.Retry( sectionId, entityId))
    }

    fun tryCancel() : Boolean{
        return _commandFlow.tryEmit(DownloadCommand.Cancel)
    }

    suspend fun cancel() {
        _commandFlow.emit(DownloadCommand.Cancel)
    }

    suspend fun requestUpdate() {
        _commandFlow.emit(DownloadCommand.RequestProgress)


    }

    /**
     * Resets the download event to null so collectors see that no result is pending.
     */
    suspend fun clearDownload() {
        _downloadFlow.emit(null)
    }

    internal suspend fun uploadCompleted(summary: SyncSummary) {
        _uploadFlow.emit(UploadEvent.Completed(summary))
    }

    internal suspend fun uploadFailed(error: Throwable) {
        _uploadFlow.emit(UploadEvent.Failed(error))
    }

    internal suspend fun publishUploadProgress(progress: List<UploadProgress>) {
        _uploadFlow.emit(UploadEvent.Progress(progress))
    }

    /**
     * This works like the download state flow, but it has no cancelled event.
     */
    private val _uploadFlow = MutableStateFlow<UploadEvent?>(null)

    val uploadFlow: StateFlow<UploadEvent?> = _uploadFlow

    suspend fun clearUpload() {
        _uploadFlow.emit(null)
    }

    data class UploadEntity(val entity: String, val id: String, val description: String)

    @Throws(InterruptedException::class, ExecutionException::class)
    fun startUpload(context: Context, entities: List<UploadEntity>): UUID {
        val workManager = WorkManager.getInstance(context)
        val workInfo = workManager.getWorkInfosForUniqueWork(UPLOAD_SYNC_NAME).get()

        /**
         * The tag comes from entities sorted by entity plus id, so input order does not change it.
         * The input data below keeps the original order.
         */
        val hash = "data_tag" + entities.sortedBy { it.entity + it.id }.joinToString(",").hashCode()
        val runningWork = workInfo.firstOrNull { !it.state.isFinished }
        if (runningWork != null
            && runningWork.tags.contains(hash)
            && runningWork.state == WorkInfo.State.RUNNING
        ) {
            // We return the id of the currently running work
            return runningWork.id
        }

        /**
         * Encoded as entity:id:description per item, joined by '|'.
         */
        val inputData = Data.Builder()
            .put("entities_to_send", entities.joinToString("|") { "${it.entity}:${it.id}:${it.description}" })
            .build()

        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(SyncUploadWorker::class.java)
            .setInputData(inputData)
            .addTag(hash)
            .build()
        /**
         * REPLACE cancels any unfinished upload under this name whose tag did not match above.
         */
        WorkManager.getInstance(context).enqueueUniqueWork(
            UPLOAD_SYNC_NAME,
            ExistingWorkPolicy.REPLACE,
            oneTimeWorkRequest
        )

        return oneTimeWorkRequest.id
    }

}
