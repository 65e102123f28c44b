/*
 * Runs a staged data sync as a queue of jobs: a fixed pool of coroutines reads SyncJob items from
 * a channel and dispatches each one by type, and each work handler, on success, calls
 * finishedWork, which sends the next entry of the shared jobs list. That keeps stages in order,
 * while the children of a group run in parallel across the pool. startWork seeds the list with one
 * job that fetches the entity and profile lists and then appends the rest of the pipeline.
 * Progress is flattened and pushed to the attached client on the main dispatcher. The transaction
 * and the results list are shared by all workers.
 */
package gr.dorbeno.sfa.service.sync

import android.app.Application
import androidx.core.os.bundleOf
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.GalaxyEntity
import gr.dorbeno.sfa.data.api.entities.GalaxyProfile
import gr.dorbeno.sfa.data.db.Transaction
import gr.dorbeno.sfa.data.repos.SyncServiceRepository
import gr.dorbeno.sfa.data.repos.entities.DataImportResult
import gr.dorbeno.sfa.service.sync_old.DownloadJob
import gr.dorbeno.sfa.service.sync_old.SyncChild
import gr.dorbeno.sfa.service.sync_old.SyncClient
import gr.dorbeno.sfa.service.sync_old.SyncGroup
import gr.dorbeno.sfa.service.sync_old.SyncJob
import gr.dorbeno.sfa.service.sync_old.SyncJobStatus
import gr.dorbeno.sfa.service.sync_old.UploadJob
import gr.dorbeno.sfa.service.sync_old.WorkJob
import gr.dorbeno.sfa.service.sync_old.toProgress
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default jobChannel is a rendezvous channel, so each send suspends until a worker is free to
 * receive it.
 */
class SyncServiceWorker(
    private val app: Application,
    private val repo: SyncServiceRepository,
    private val finishSignal: () -> Unit,
    private val jobChannel: Channel<SyncJob> = Channel()
) : CoroutineScope, Closeable {
    /**
     * With a SupervisorJob, a failing launched coroutine does not cancel its siblings; cancelling
     * it stops every worker and any pending launch.
     */
    private val supervisor = SupervisorJob()
    override val coroutineContext: CoroutineContext = supervisor + Dispatchers.IO
    /**
     * Each non-empty page import adds one entry here; startImport clears it before a run and
     * finishedWork clears it after building the summary.
     */
    private val results = mutableListOf<DataImportResult>()
    private var client: SyncClient? = null

    /**
     * Launching reportProgress right after the swap gives a newly attached client the current job
     * list at once.
     */
    fun setClient(client: SyncClient?) {
        synchronized(this) {
            this.client = client
        }
        launch {
            reportProgress()
        }
    }

    companion object {
        private const val SYNC_PREFIX = "sync_"
        /**
         * This is the upper bound on jobs running at the same time, including children of one
         * group.
         */
        private const val WORKER_COUNT = 8
    }

    /**
     * startImport sets this, downloads and finalizeDatabase read it, and startWork and cancelWork
     * close it.
     */
    private var transaction: Transaction? = null

    // Each worker takes jobs from the channel until it is closed
    private val workers = List(WORKER_COUNT) {
        // This initializer runs during construction and reads coroutineContext, so it must stay
        // declared after that property.
        launch(Dispatchers.IO) {
            for (job in jobChannel) {
                executeJob(job)
            }
        }
    }

    /**
     * The order here is the execution order; finishedWork finds the next stage by index.
     */
    internal val jobs = mutableListOf<SyncJob>()
    fun startWork() {
        jobs.clear()
        repo.syncStarted()
        // Without a token nothing is queued; the run ends through cancelWork instead.
        if (repo.getGalaxyToken().isBlank()) {
            cancelWork(app.getString(R.string.not_authorized))
            return
        }
        // Closes a transaction left from an earlier run; the new one comes from startImport.
        transaction?.close()
        launch {
            jobs.add(
                WorkJob(
                    name = app.getString(R.string.retrieve_download_information),
                    command = ::retrieveDownloadEntities,
                )
            )
            reportProgress()
            // Only the first job is sent; every later job is sent from finishedWork.
            jobChannel.send(jobs[0])
        }
    }

    /**
     * A top-level non-group job is searched first, then the children of every group, so a failed
     * download inside a group can be retried by its id; an unknown id is ignored. On success the
     * retried job calls finishedWork, which resumes the chain.
     */
    fun retryJob(id: UUID) {
        launch {
            var job = jobs.firstOrNull { it.id == id && it !is SyncGroup }
            if (job == null) {
                val groups = jobs.filterIsInstance<SyncGroup>()
                val children = mutableListOf<SyncJob>()
                for (group in groups) {
                    children.addAll(group.children)
                }
                job = children.firstOrNull { it.id == id } ?: return@launch
            }
            jobChannel.send(job)
        }
    }

    /**
     * The supervisor is cancelled first, so workers stop before the channel closes and the state
     * is cleared. After this, launch in this scope starts nothing, so the instance cannot run
     * another sync.
     */
    fun cancelWork(reason: String) {
        supervisor.cancel(reason)
        jobChannel.close(Throwable(reason))
        jobs.clear()
        transaction?.close()
        transaction = null
        repo.syncFinished(false)
        client?.showError(reason)
        client?.updateProgress(listOf())
        client?.syncFinished(false)
        client = null
        finishSignal()
    }

    /**
     * Cancels the supervisor in the context, which ends the workers and any running job.
     */
    override fun close() {
        coroutineContext.cancel(CancellationException("Service destroyed"))
    }

    /**
     * A job that ended in Error stops the chain here, so later stages wait until a retry succeeds.
     */
    internal suspend fun finishedWork(job: SyncChild) {
        if (job.status == SyncJobStatus.Error) { // Error message has already been reported
            return
        }

        if (job.parent == null && job.status != SyncJobStatus.Finished) return
        // A child advances the chain only once its group reports Finished, and getAndSet lets just
        // the first such child through. When several children finish at the same moment, the next
        // stage is still sent once.
        if (job.parent != null && (job.parent!!.status != SyncJobStatus.Finished || job.parent!!.finished.getAndSet(
                true
            ))
        ) return
        val finishedJob: SyncJob = job.parent ?: job

        val index = jobs.indexOf(finishedJob)
        // Reaching the last entry ends the run: summary, client notice, finish signal, then an
        // analytics event.
        if (finishedJob == jobs.last()) {
            repo.syncFinished(true)
            repo.buildSummary(results)
            results.clear()
            jobs.clear()
            reportProgress()
            // The client is called on the main dispatcher, as in reportProgress.
            withContext(Dispatchers.Main) {
                client?.syncFinished(true)
                client = null
            }
            finishSignal()

            sendFirebaseEvent(
                repo.getSyncDurationTime(),
                repo.getSyncStartTime()
            )
        } else {
            // For a group, every child is sent; with eight workers, a group of twenty downloads
            // runs at most eight at a time.
            when (val nextJob = jobs[index + 1]) {
                is SyncGroup -> for (child in nextJob.children) {
                    jobChannel.send(child)
                }

                else -> jobChannel.send(nextJob)
            }
        }
    }

    /**
     * The transaction is passed as it stands when the job is dispatched, so it is only set for
     * downloads queued after startImport finished.
     */
    internal suspend fun executeJob(job: SyncJob) {
        when (job) {
            is UploadJob -> executeUpload(job)
            is DownloadJob -> downloadAndImport(job, transaction)
            is WorkJob -> job.command(job)
        }
    }

    /**
     * The start timestamp is turned into a Date string and the duration into a readable form
     * before logging.
     */
    private fun sendFirebaseEvent(
        syncDuration: Long,
        syncStartTime: Long,
    ) {
        val prettyDuration = DateTimeUtils.prettifyDuration(syncDuration)
        val prettyStartTime = DateTimeUtils.getCalendarFromTS(syncStartTime).time
        val bundle = bundleOf(
            "SYNC_START_TIME" to prettyStartTime.toString(),
            "SYNC_DURATION" to prettyDuration
        )
        repo.logFirebaseEvent("SFA_application_sync_succeeded", bundle)

    }

    private suspend fun executeUpload(job: UploadJob) {
        //TODO: implement
        delay(100)
        TODO("Implement this at some point to handle $job")
    }

    /**
     * Builds the whole pipeline after the entity list and profile list are fetched, reporting 33
     * and then 66 percent. Any thrown error, including an empty entity list, lands in
     * reportThrowableError.
     */
    internal suspend fun retrieveDownloadEntities(job: WorkJob) {
        try {
            reportWorking(job, app.getString(R.string.retrieving_entity_list))
            val response = repo.getEntities()
            if (response.hasError) {
                reportResponseError(job, response)
                return
            }

            val entities = response.value.toMutableList()

            if (entities.isEmpty()) {
                throw Throwable(app.getString(R.string.no_entities_found))
            }

            job.progress = 33
            job.description = app.getString(R.string.retrieving_profiles)
            reportProgress()

            val profilesResponse = repo.getProfiles()
            val profiles: List<GalaxyProfile>
            // A profiles error whose message starts with 404 means no profiles rather than a
            // failure; per-profile entities then go into the common group.
            val isNotFound = profilesResponse.hasError && profilesResponse.errorMessage.startsWith("404")
            if (profilesResponse.hasError && !isNotFound) {
                reportResponseError(job, profilesResponse)
                return
            } else {
                profiles = if (isNotFound) listOf() else profilesResponse.value
            }

            job.progress = 66
            job.description = app.getString(R.string.calc_coms_info)
            reportProgress()
            val cleanUp = WorkJob(
                name = app.getString(R.string.clean_up_files),
                command = ::cleanUpForImport,
            )
            val startImport = WorkJob(
                name = app.getString(R.string.initialize_import),
                command = ::startImport,
            )
            val commonData = SyncGroup(name = app.getString(R.string.common_data),)
            val profileJobs = profiles.map {
                WorkJob(
                    id = UUID.fromString(it.id),
                    name = app.getString(R.string.connecting),
                    command = ::connectToProfile,
                )
            }
            val profilesData = profiles.map {
                SyncGroup(
                    name = app.getString(
                        R.string.profile_data,
                        it.name
                    ),
                )

            }
            val docs = WorkJob(
                name = app.getString(R.string.transferring_data),
                command = ::moveDocumentsToNewDatabase,
            )
            val finalize = WorkJob(
                name = app.getString(R.string.finalize_database),
                command = ::finalizeDatabase,
            )
            val replace = WorkJob(
                name = app.getString(R.string.replace_db),
                command = ::replaceOldDbWithNew,
            )
            val upKeep = WorkJob(
                name = app.getString(R.string.updating_tables),
                command = ::upKeep,
            )

            // Enums is always downloaded; with pageSize 0 it takes a single request without
            // paging.
            if (entities.none { it.name.equals("enums", ignoreCase = true) }) {
                entities.add(
                    GalaxyEntity(
                        name = "Enums",
                        entityName = "",
                        pageSize = 0,
                        perProfile = false,
                    )
                )
            }
            for (entity in entities) {
                // If the profile list is empty without a 404, per-profile entities get no job at
                // all, because profilesData is empty.
                if (entity.perProfile && !isNotFound) {
                    for (profile in profilesData) {
                        profile.children.add(
                            DownloadJob(
                                name = entity.name,
                                table = entity.name,
                                pageSize = entity.pageSize,
                                parent = profile,
                                description = app.getString(R.string.waiting)
                            )
                        )
                    }
                } else {
                    commonData.children.add(
                        DownloadJob(
                            name = entity.name,
                            table = entity.name,
                            pageSize = entity.pageSize,
                            parent = commonData,
                            description = app.getString(R.string.waiting)
                        )
                    )
                }
            }

            // The order becomes: cleanup, create database, common data, then for each profile its
            // connect job and its group, then finalize, documents, replace, upkeep and a final
            // cleanup.
            jobs.add(cleanUp)
            jobs.add(startImport)
            if (commonData.children.isNotEmpty()) {
                jobs.add(commonData)
                commonData.children.forEach {
                    it.progress = 0
                    it.description = app.getString(R.string.waiting)
                }
            }
            // profileJobs and profilesData are both mapped from profiles, so the same index pairs
            // a connect job with its group; a profile with no downloads skips its connect job too.
            profilesData.forEachIndexed { index, profile ->
                if (profile.children.isNotEmpty()) {
                    jobs.add(
                        profileJobs[index]
                    )
                    jobs.add(profile)
                }
            }

            // The database stages are queued only if at least one download exists.
            if (commonData.children.isNotEmpty() || profilesData.flatMap { it.children }.isNotEmpty() ) {
                jobs.add(finalize)
                jobs.add(docs)
                jobs.add(replace)
                jobs.add(upKeep)
            }
            // The copy gets a new id so it is not equal to the first cleanUp; otherwise indexOf in
            // finishedWork would find the first one and the chain would loop back.
            jobs.add(cleanUp.copy(id = UUID.randomUUID()))

            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    /**
     * Downloads one table page by page into the open transaction. With pageSize 500, page 0 uses
     * skip 0, page 1 uses skip 500, and so on until a page has no data. With pageSize 0 there is
     * no take or skip and one request.
     */
    private suspend fun downloadAndImport(
        job: DownloadJob,
        transaction: Transaction?,
    ) {
        val prefix = "$SYNC_PREFIX${job.table}"
        try {
            if (transaction == null) {
                throw Throwable("Error while connecting to the database")
            }

            reportWorking(job, app.getString(R.string.downloading_data))

            var pageNumber = 0

            // The ignored-entity list is fetched once per job and used for every page.
            val ignoredEntities = repo.getSyncIgnored().getOrThrow.ignored

            val queryParams = mutableMapOf<String, String>()

            if (job.pageSize > 0) {
                queryParams["take"] = "${job.pageSize}"
            }

            while (true) {
                reportProgressUpdate(
                    job,
                    app.getString(
                        R.string.import_page_number,
                        pageNumber + 1
                    ),
                    0
                )

                // The page number is padded to three digits, so the third page of table Items ends
                // in _002.json.
                val fileName = "${prefix}_${job.id}_${
                    pageNumber.toString().padStart(3, '0')
                }.json"

                if (job.pageSize > 0) {
                    queryParams["skip"] = "${job.pageSize * pageNumber}"
                }

                val stream = repo.getEntityStream(job.table, queryParams).getOrThrow

                val result: DataImportResult
                // The data is either saved to a file and imported from it, or imported straight
                // from the stream; deleteSyncFile runs in both cases.
                if (!repo.getStreamDataToDb()) {
                    repo.saveStream(stream, fileName).getOrThrow

                    result =
                        repo.importSyncFile(job.table, fileName, transaction, ignoredEntities)
                            .getOrThrow
                } else {
                    result = repo.importSyncStream(
                        job.table,
                        stream,
                        transaction,
                        ignoredEntities
                    ).getOrThrow
                }

                repo.deleteSyncFile(fileName)
                if (result.hasData) {
                    // Several workers import pages at once, so adding to the shared list is
                    // locked.
                    synchronized(results) {
                        results.add(result)
                    }
                }
                pageNumber++

                if (job.pageSize <= 0 || !result.hasData) {
                    break
                }
            }
            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    /**
     * Used twice per run, before the import and as the last stage.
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
     * Clears results, creates an empty database and opens the transaction that later downloads
     * write into; a failure at either step stops the chain.
     */
    private suspend fun startImport(job: WorkJob) {
        reportWorking(job, app.getString(R.string.generating))
        results.clear()

        val response = repo.createEmptyDb()
        if (response.hasError) {
            reportResponseError(job, response)
            return
        }
        reportProgressUpdate(job, app.getString(R.string.initializing), 50)
        val startResponse = repo.startImport()
        if (startResponse.hasError) {
            reportResponseError(job, startResponse)
            return
        }
        transaction = startResponse.value

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * The id here is the profile id from retrieveDownloadEntities. The switch and the config
     * download finish before that profile's group, which comes next in jobs.
     */
    private suspend fun connectToProfile(job: WorkJob) {
        try {
            reportWorking(job, app.getString(R.string.profile_switch, job.name))
            val response = repo.connectToProfile(job.id)
            if (response.hasError) {
                reportResponseError(job, response)
                return
            }
            val downloadConfigResponse = repo.downloadConfig()
            if (downloadConfigResponse.hasError) {
                reportResponseError(job, downloadConfigResponse)
                return
            }
            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    /**
     * Like upKeep and replaceOldDbWithNew, this wraps one repository call and reports its outcome.
     */
    private suspend fun moveDocumentsToNewDatabase(job: WorkJob) {
        reportWorking(job, "")
        val response = repo.moveUsedDocuments()
        if (response.hasError) {
            reportResponseError(job, response)
            return
        }

        reportSuccess(job)
        finishedWork(job)
    }

    private suspend fun upKeep(job: WorkJob) {
        reportWorking(job, "")
        val response = repo.upKeep()
        if (response.hasError) {
            reportResponseError(job, response)
            return
        }

        reportSuccess(job)
        finishedWork(job)
    }

    private suspend fun finalizeDatabase(job: WorkJob) {
        try {
            reportWorking(job, "")
            // Copying the field into a local lets the null check smart-cast it for finishImport.
            val transaction = transaction
            if (transaction == null) {
                throw Throwable(app.getString(R.string.cannot_read_database))
            }
            repo.finishImport(transaction).getOrThrow
            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    private suspend fun replaceOldDbWithNew(job: WorkJob) {
        reportWorking(job, "")
        val response = repo.replaceDB()
        if (response.hasError) {
            reportResponseError(job, response)
            return
        }

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * The start time set here is what reportSuccess measures against.
     */
    private suspend fun reportWorking(job: SyncJob, message: String) {
        job.status = SyncJobStatus.Working
        job.started = System.currentTimeMillis()
        job.progress = 0
        job.description = message
        reportProgress()
    }

    /**
     * Elapsed time is shown in seconds with three decimals, for example 2500 ms gives 2.500.
     * Status is set to Finished last, since finishedWork checks it right after this.
     */
    private suspend fun reportSuccess(job: SyncJob) {
        job.progress = 100
        if (job.started > 0) {
            val elapsed = ((System.currentTimeMillis() - job.started) / 1000f)
            job.description = app.getString(R.string.finished_time, "%.3f".format(elapsed))
        } else {
            job.description = ""
        }
        job.status = SyncJobStatus.Finished
        reportProgress()
    }

    private suspend fun reportResponseError(job: SyncJob, response: Result<*>) {
        if (!response.hasError) return
        repo.logError(response.error)
        job.status = SyncJobStatus.Error
        // The cause is stored when present, so the job holds the underlying error.
        job.error = response.error.cause ?: response.error
        job.description = response.errorMessage
        reportProgress()
    }

    private suspend fun reportThrowableError(job: SyncJob, error: Throwable) {
        repo.logError(error)
        job.status = SyncJobStatus.Error
        job.error = error.cause ?: error
        job.description = error.message ?: app.getString(R.string.error)
        reportProgress()
    }

    /**
     * Nothing is sent when the progress and the text are unchanged, which avoids repeated client
     * updates for identical states.
     */
    private suspend fun reportProgressUpdate(
        job: SyncJob,
        description: String,
        progress: Int
    ) {
        if (job.progress == progress && description == job.description) {
            return
        }
        job.progress = progress
        job.description = description
        reportProgress()
    }

    /**
     * Flattens the jobs so that each group is followed by its children, for example [A, G{c1,c2},
     * B] gives A, G, c1, c2, B.
     */
    private suspend fun reportProgress() {
        val progress = jobs.flatMap {
            if (it is SyncGroup) {
                val children = it.children.map { child -> child.toProgress() }
                listOf(it.toProgress()).plus(children)
            } else {
                listOf(it.toProgress())
            }
        }

        withContext(Dispatchers.Main) {
            client?.updateProgress(progress)
        }
    }
}
