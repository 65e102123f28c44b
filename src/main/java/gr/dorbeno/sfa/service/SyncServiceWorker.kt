package gr.dorbeno.sfa.service

import android.app.Application
import androidx.core.os.bundleOf
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.GalaxyEntity
import gr.dorbeno.sfa.data.db.Transaction
import gr.dorbeno.sfa.data.repos.ServiceRepository
import gr.dorbeno.sfa.data.repos.entities.DataImportResult
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.service.sync_old.toProgress
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Concurrent processor for [SyncJob] from the [jobChannel]
 *
 * @property app The Android [Application] we're running on
 * @property repo A [ServiceRepository] instance to access all API networking
 * @property finishSignal A method that can be called to signal that the sync process has finished
 * @property dispatchers An instance of [IDispatchers] for coroutine dispatchers
 * @property client A [SyncClient] to classes on the UI level to update and communicate with the sync process
 */
@Suppress("EXPERIMENTAL_API_USAGE")
class SyncServiceWorker(
        private val app: Application,
        private val repo: ServiceRepository,
        private val finishSignal: () -> Unit,
        private val dispatchers: IDispatchers,
        internal val jobChannel: Channel<SyncJob> = Channel(),
) : CoroutineScope, Closeable {

    companion object {
        private const val WORKER_COUNT = 8 // The number of concurrent workers to process incoming jobs from the queue
        private const val SYNC_PREFIX = "sync_" // The table prefix for the sync table
    }

    internal var client: SyncClient? = null

    fun setClient(client: SyncClient?) {
        synchronized(this) { this.client = client }
        // The fresh client receives the current job list straight away instead of waiting for the
        // next change.
        launch { reportProgress() } //Make sure the client gets the latest progress information
    }

    // The new database that we will be using for insertions from downloads
    private var transaction: Transaction? = null

    // The supervisor of this worker
    private val supervisor = SupervisorJob()
    /**
     * Through the SupervisorJob, one failed child coroutine does not cancel the other workers.
     */
    override val coroutineContext: CoroutineContext = supervisor + dispatchers.IO

    // All import results for summary purposes
    private val results = mutableListOf<DataImportResult>()

    // All of the work jobs that will be processed
    internal val jobs = mutableListOf<SyncJob>()

    // The workers that will be processing the [jobChannel]
    private val workers = (0 until WORKER_COUNT).map {
        launch(dispatchers.IO, block = SyncServiceWorkerSpecialInlinedMapLambda1(this))
    }

    /**
     * Start the work process. This will start a recursive process that will build other operations in the queue
     */
    fun startWork() {
        jobs.clear()
        repo.syncStarted()

        // Without a token the whole sync is cancelled before any job is queued.
        if (repo.galaxyToken.isBlank()) {
            cancelWork(app.getString(R.string.not_authorized))
            return
        }

        // Make sure if we're re-downloading, we're not hanging onto a transaction
        transaction?.close()

        launch {
            // The metadata job is the only seed. When it finishes, it fills jobs with the rest of
            // the pipeline.
            jobs.add(WorkJob(app.getString(R.string.retrieve_download_information), SyncServiceWorkerStartWorkClosure1x1(this@SyncServiceWorker), null))
            reportProgress()

            // Add a hook to the channel to start the job
            jobChannel.send(jobs[0])
        }
    }

    /**
     * Attempt to retry a job
     */
    fun retryJob(id: UUID) {
        launch {
            // Group ids are skipped here because a group is never executed directly. Its children
            // are searched next instead.
            val job = jobs.firstOrNull {
                it.id == id && it !is SyncGroup
            }
                    ?: jobs.filterIsInstance<SyncGroup>().flatMap {
                        it.children
                    }.firstOrNull {
                        it.id == id
                    }
                    ?: return@launch


            jobChannel.send(job)
        }
    }

    /**
     * Cancels the whole synchronizing job.
     * This will issue a cancel to all operations and will advise that they need to stop as fast as possible.
     * The jobs might be on a half-way state and thus results will most probably not be kept.
     */
    fun cancelWork(reason: String) {
        // Cancelling the supervisor stops every worker. Closing the channel makes any further send
        // throw, so this worker cannot be reused.
        supervisor.cancel(reason)

        jobChannel.close(Throwable(reason))

        jobs.clear()

        transaction?.close()
        transaction = null

        repo.syncFinished(false)

        client?.showError(reason)
        client?.updateProgress(listOf())
        client?.syncFinished(false)

        // The client is dropped after its final callbacks, so later progress reports go nowhere.
        client = null

        finishSignal()
    }

    override fun close() {
        coroutineContext.cancel(CancellationException("Service destroyed"))
    }

    internal suspend fun finishedWork(job: SyncChild) {
        //Operation failed, don't continue
        if (job.status == SyncJobStatus.Error) {
            return
        }

        val parent = job.parent

        //If we don't have a parent, we should be a WorkJob that finished. If not, we're a child that did not complete
        if (parent == null) {
            if (job.status != SyncJobStatus.Finished) {
                return
            }

        } else if (parent.status != SyncJobStatus.Finished || parent.finished.getAndSet(true)) {
            //If we have a parent, we need to handle completion based on them
            //If all children have finished, the parent will mark itself as finished
            //If the parent was already finished, don't do anything. This will prevent sending this send more than once
            return
        }

        // This is the op that finished. Get the actual job root value.
        val job: SyncJob = job.parent ?: job

        //Last job, report back to the UI that it has finished
        if (job == jobs.last()) {
            repo.syncFinished(true)

            repo.buildSummary(results)

            results.clear()
            jobs.clear()
            reportProgress()

            withContext(dispatchers.UI, SyncServiceWorkerFinishedWorkClosure2(this))

            finishSignal()
            val syncDuration = repo.getSyncDurationTime()
            val syncStartTime = repo.getSyncStartTime()
            sendFirebaseEvent(syncDuration, syncStartTime)
        } else {
            // A group is never sent to the channel itself. Its children are queued at once and run
            // in parallel across the workers.
            val newJob = jobs[jobs.indexOf(job) + 1]

            //Next hop is a group, process its children directly
            if (newJob is SyncGroup) {
                newJob.children.forEach {
                    jobChannel.send(it)
                }
                return
            }

            jobChannel.send(newJob)
        }
    }

    /**
     * Executes jobs based on their type.
     */
    @Suppress("IMPLICIT_CAST_TO_ANY")
    internal suspend fun executeJob(job: SyncJob) {
        when (job) {
            is UploadJob ->     //TODO implement this
                executeUpload(job)

            is DownloadJob -> //Simple download, retrieve it and import it
                downloadAndImport(job, transaction)

            is WorkJob -> //Work that has to be done. The command will decide what will be chained next
                job.command(job)
        }
    }


    /**
     * Executes an [UploadJob]. This is not implemented yet
     */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun executeUpload(job: UploadJob) {
        delay(100)
        TODO("Implement this at some point to handle $job")
    }

    /**
     * Handles the case where we have to retrieve download metadata from the API.
     * * Downloads entities and profile information.
     * * Handles 404's on profiles (no profiles)
     * * Builds [jobs] based on the results of the download
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun retrieveDownloadEntities(job: WorkJob) {
        try {
            reportWorking(job, app.getString(R.string.retrieving_entity_list))

            val entityResponse = repo.getEntities()

            if (entityResponse.hasError) {
                reportResponseError(job, entityResponse)
                return
            }

            val entityList = entityResponse.value.toMutableList()

            // An empty entity list is an error, because nothing would be imported.
            if (entityList.isEmpty()) {
                throw Throwable(app.getString(R.string.no_entities_found))
            }

            job.progress = 33
            job.description = app.getString(R.string.retrieving_profiles)
            reportProgress()

            val profileResponse = repo.getProfiles()

            //Special case handling here: If we get a 404 on profiles, we'll just continue anyway for entities we might have gathered (if any)
            val isNotFound = profileResponse.hasError && profileResponse.errorMessage.startsWith("404")

            if (profileResponse.hasError && !isNotFound) {
                reportResponseError(job, profileResponse)
                return
            }


            val profileList = if (!isNotFound) profileResponse.value else listOf()

            job.progress = 66
            job.description = app.getString(R.string.calc_coms_info)
            reportProgress()


            // We need to set this so we can make the *next* worker start with a correct cleanup process
            val cleanupJob = WorkJob(app.getString(R.string.clean_up_files), ::cleanUpForImport)
            val importJob = WorkJob(app.getString(R.string.initialize_import), ::startImport)
            val genericJob = SyncGroup(app.getString(R.string.common_data))
            val profileJob = profileList.map {profile ->
                WorkJob(app.getString(R.string.connecting), ::connectToProfile, null, id = UUID.fromString(profile.id))
            }

            val profileChildren = profileList.map {
                SyncGroup(app.getString(R.string.profile_data, it.name))
            }
            val copyJob = WorkJob(app.getString(R.string.transferring_data), ::moveDocumentsToNewDatabase)
            val finalizeJob = WorkJob(app.getString(R.string.finalize_database), ::finalizeDatabase)
            val replaceJob = WorkJob(app.getString(R.string.replace_db), ::replaceOldDbWithNew)

            // An "Enums" entity is always downloaded, even when the API does not list one. It goes
            // into the common group because it is not per profile.
            if (entityList.none { it.name.equals("enums", ignoreCase = true) }) {
                entityList.add(
                        GalaxyEntity(
                                "Enums", "", 0, false
                        )
                )
            }

            entityList.forEach {
                // When profiles returned 404, per-profile entities fall back into the common
                // group, since there are no profile groups to hold them.
                if (it.perProfile && !isNotFound) {
                    profileChildren.forEach { child ->
                        child.children.add(DownloadJob(it.name, it.name, it.pageSize, child, description = app.getString(R.string.waiting)))
                    }
                } else {
                    genericJob.children.add(DownloadJob(it.name, it.name, it.pageSize, genericJob, description = app.getString(R.string.waiting)))
                }
            }

            jobs.add(cleanupJob)
            jobs.add(importJob)

            if (genericJob.children.isNotEmpty()) {
                jobs.add(genericJob)
                genericJob.children.forEach {
                    it.progress = 0
                    it.description = app.getString(R.string.waiting)
                }
            }

            profileChildren.indices.forEach {
                val profile = profileChildren[it]
                val profileWorkJob = profileJob[it]

                // A profile's connect job is only added when the profile has data to download, so
                // connect and data always appear as a pair.
                if (profile.children.isNotEmpty()) {
                    jobs.add(profileWorkJob)
                    jobs.add(profile)
                }
            }

            // Finalize, copy and replace are only scheduled when at least one download exists.
            // Otherwise the old database is kept.
            if (genericJob.children.isEmpty()) {
                if (profileChildren.flatMap {
                            it.children
                        }.isNotEmpty()) {
                    jobs.add(finalizeJob)
                    jobs.add(copyJob)
                    jobs.add(replaceJob)
                }
            } else {
                jobs.add(finalizeJob)
                jobs.add(copyJob)
                jobs.add(replaceJob)
            }

            // The closing clean up is a copy with a fresh id, so finishedWork and jobs.indexOf can
            // tell it apart from the first one.
            jobs.add(cleanupJob.copy(id = UUID.randomUUID()))

            reportSuccess(job)
            finishedWork(job)

        } catch (e: Throwable) {
            reportThrowableError(job, e)
        }
    }

    /**
     * This will download and import data from the API into the given transaction
     * * Execute the database commands
     * * Saves the result for summary purposes
     */
    private suspend fun downloadAndImport(job: DownloadJob, importTransaction: Transaction?) {
        try {
            if (importTransaction == null) {
                throw Throwable("Error while connecting to the database")
            }

            reportWorking(job, app.getString(R.string.downloading_data))

            val ignore = repo.getSyncIgnored().getOrThrow

            val params = mutableMapOf<String, String>() /* A map of URL parameters */
            var skip = 0 /* The index of the current page */

            if (job.pageSize > 0) { /* Page size is given: Make sure to put it in the params */
                params["take"] = job.pageSize.toString()
            }

            val import = "$SYNC_PREFIX${job.table}"

            // Pages are fetched until a page imports no data, or once only when pageSize is zero
            // or less. With pageSize 500, page index 2 sends skip=1000 and take=500.
            while (true) {
                reportProgressUpdate(job, app.getString(R.string.import_page_number, skip + 1), 0)

                // The page index is zero-padded to three digits, so page 7 of table "Orders"
                // writes sync_Orders_<id>_007.json.
                val fileName = "${import}_${job.id}_${skip.toString().padStart(3, '0')}.json"

                if (job.pageSize > 0) {
                    params["skip"] = (job.pageSize * skip).toString()
                }

                val response = repo.getEntityStream(job.table, params)

                val stream = response.getOrThrow

                val importResult =
                        if (!repo.getStreamDataToDb()) {
                            repo.saveStream(stream, fileName).getOrThrow
                            repo.importSyncFile(job.table, fileName, importTransaction, ignore.ignored).getOrThrow
                        } else {
                            repo.importSyncStream(job.table, stream, importTransaction, ignore.ignored).getOrThrow
                        }


                // The page file is deleted after the import, and this also happens in stream mode,
                // where no file was saved.
                repo.deleteSyncFile(fileName)

                // Only pages that contain data go into the summary results.
                if (importResult.hasData) {
                    synchronized(results) { results.add(importResult) }
                }

                skip++

                if (job.pageSize <= 0 || !importResult.hasData) {
                    break
                }
            }

            reportSuccess(job)
            finishedWork(job)

        } catch (e: Throwable) {
            reportThrowableError(job, e)
        }
    }

    /**
     * A [WorkJob] that will clean up any old files in the sync directory
     */
    private suspend fun cleanUpForImport(job: WorkJob) {
        reportWorking(job, app.getString(R.string.delete_old_data))

        val response = repo.clearSyncFolder()

        if (response.hasError) {
            reportResponseError(job, response)
            return
        }

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * A [WorkJob] that will start the import process
     */
    private suspend fun startImport(job: WorkJob) {
        reportWorking(job, app.getString(R.string.generating))

        // Results are cleared when a fresh import starts, so a summary never mixes two runs.
        results.clear()

        val createResponse = repo.createEmptyDb()

        if (createResponse.hasError) {
            reportResponseError(job, createResponse)
            return
        }

        reportProgressUpdate(job, app.getString(R.string.initializing), 50)

        val startResponse = repo.startImport()
        if (startResponse.hasError) {
            reportResponseError(job, startResponse)
            return
        }

        // Download jobs read this transaction later. If it is null they fail with a database
        // connection error.
        transaction = startResponse.value

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * This [WorkJob] will retrieve the configuration for the selected profile.
     */
    private suspend fun connectToProfile(job: WorkJob) {
        try {
            reportWorking(job, app.getString(R.string.profile_switch, job.name))

            val logResponse = repo.logWithProfile(job.id.toString())

            if (logResponse.hasError) {
                reportResponseError(job, logResponse)
                return
            }

            val configResponse = repo.downloadConfig()

            if (configResponse.hasError) {
                reportResponseError(job, configResponse)
                return
            }

            reportSuccess(job)
            finishedWork(job)
        } catch (e: Throwable) {
            reportThrowableError(job, e)
        }
    }

    /**
     * This job will move the used documents to the new database.
     */
    private suspend fun moveDocumentsToNewDatabase(job: WorkJob) {
        reportWorking(job, "")

        val moveResponse = repo.moveUsedDocuments()
        if (moveResponse.hasError) {
            reportResponseError(job, moveResponse)
            return
        }

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * This job will finish the import into the new database.
     */
    private suspend fun finalizeDatabase(job: WorkJob) {
        try {
            reportWorking(job, "")

            // The field is copied to a local so the null check holds even if cancelWork clears the
            // field at the same time.
            val transaction = transaction

            if (transaction == null) {
                throw Throwable(app.getString(R.string.cannot_read_database))
            }

            repo.finishImport(transaction).getOrThrow

            reportSuccess(job)
            finishedWork(job)
        } catch (e: Throwable) {
            reportThrowableError(job, e)
        }
    }

    /**
     * This job will replace the old database entirely with the new database
     */
    private suspend fun replaceOldDbWithNew(job: WorkJob) {
        reportWorking(job, "")

        val replaceResponse = repo.replaceDB()

        if (replaceResponse.hasError) {
            reportResponseError(job, replaceResponse)
            return
        }

        reportSuccess(job)
        finishedWork(job)
    }

    //////////////////////////////////
    // Helpers
    /////////////////////////////////

    /**
     * Helper method to report that an operation is working
     */
    private suspend fun reportWorking(job: SyncJob, message: String) {
        job.status = SyncJobStatus.Working
        job.started = System.currentTimeMillis()
        job.progress = 0
        job.description = message

        reportProgress()
    }

    /**
     * Helper method to report that an operation succeeded
     * This also calculates the time it took for the process to finish.
     */
    private suspend fun reportSuccess(job: SyncJob) {
        job.progress = 100

        // A job that never reported working has started at 0, so no duration is shown for it.
        if(job.started > 0) {
            val time = System.currentTimeMillis() - job.started
            // The duration is in seconds with three decimals. For example, 1534 ms is shown as
            // "1.534", formatted in the default locale.
            val timeStr = String.format("%.3f", time / 1000.0f)

            job.description = app.getString(R.string.finished_time, timeStr)
        } else {
            job.description = ""
        }

        job.status = SyncJobStatus.Finished
        reportProgress()
    }

    /**
     * Helper method. This is reported if a response from the API has an error
     */
    private suspend fun reportResponseError(job: SyncJob, response: Result<*>) {
        // Responses without an error are ignored, so callers may pass any result here.
        if (!response.hasError) {
            return
        }

        repo.logError(response.error)

        job.status = SyncJobStatus.Error
        // The underlying cause is stored when there is one, rather than the wrapping error.
        job.error = response.error.cause ?: response.error
        job.description = response.errorMessage
        reportProgress()
    }

    /**
     * Helper method. This is reported if a custom Throwable has been generated during operations
     */
    private suspend fun reportThrowableError(job: SyncJob, error: Throwable) {
        repo.logError(error)

        job.status = SyncJobStatus.Error
        job.error = error.cause ?: error
        job.description = error.message ?: app.getString(R.string.error)
        reportProgress()
    }

    /**
     * Helper method to report an intermediate procession notice
     */
    private suspend fun reportProgressUpdate(job: SyncJob, description: String, progress: Int) {
        // Repeated identical updates are skipped to avoid redundant UI posts.
        if (job.progress == progress && description == job.description) {
            return
        }

        job.progress = progress
        job.description = description
        reportProgress()
    }

    /**
     * Helper method to report different status values to the UI
     */
    private suspend fun reportProgress() {
        // The progress list is flat: each group row is followed directly by its children's rows.
        val progress = jobs.flatMap {
            if (it is SyncGroup) {
                mutableListOf(it.toProgress()) + it.children.map { child -> child.toProgress() }
            } else {
                mutableListOf(it.toProgress())
            }
        }

        // The client is only called on the UI dispatcher.
        withContext(dispatchers.UI) {
            client?.updateProgress(progress)
        }
    }

    private fun sendFirebaseEvent(syncDuration: Long, syncStartTime: Long) {
        val syncDurationInPrettyFormat = DateTimeUtils.prettifyDuration(syncDuration)
        // The start time is sent as the Date's default toString text.
        val syncStartTimeToDateTime = DateTimeUtils.getCalendarFromTS(syncStartTime).time
        val params = bundleOf("SYNC_START_TIME" to "$syncStartTimeToDateTime", "SYNC_DURATION" to syncDurationInPrettyFormat)
        repo.logFirebaseEvent("SFA_application_sync_succeeded", params)
    }
}
