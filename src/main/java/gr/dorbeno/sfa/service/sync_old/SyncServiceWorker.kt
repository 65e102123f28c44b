/*
 * Runs a staged data sync as a chain of jobs that are sent through a channel to a fixed pool of
 * coroutines on the IO dispatcher. startWork queues one initial work job, and
 * retrieveDownloadEntities then builds the full ordered plan in jobs. Each handler reports its
 * status and then calls finishedWork. That call sends the next plan entry to the channel, or every
 * child of a group, and after the last entry it records completion and calls finishSignal.
 * Progress is flattened from jobs and pushed to the attached client on the main thread, and
 * cancelWork tears down the scope, the channel and the transaction.
 */
package gr.dorbeno.sfa.service.sync_old

import android.app.Application
import androidx.core.os.bundleOf
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.GalaxyEntity
import gr.dorbeno.sfa.data.db.Transaction
import gr.dorbeno.sfa.data.repos.SyncServiceRepository
import gr.dorbeno.sfa.data.repos.entities.DataImportResult
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * jobChannel defaults to a rendezvous Channel, so every send suspends until a receiver takes the
 * job. finishSignal is called on both the success path and the cancel path.
 */
class SyncServiceWorker(private val app: Application,
                        private val repo: SyncServiceRepository,
                        private val finishSignal: () -> Unit,
                        internal val jobChannel: Channel<SyncJob> = Channel()) : CoroutineScope, Closeable {

    /**
     * The UI receiver for progress, errors and completion. While it is null, every client?. call
     * below does nothing.
     */
    internal var client: SyncClient? = null
    /**
     * Opened by startImport, passed to each download and committed by finalizeDatabase. cancelWork
     * closes and clears it.
     */
    private var transaction: Transaction? = null
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings. Cancelling
     * it stops the workers and every coroutine launched by this class.
     */
    private val supervisor = SupervisorJob()

    override val coroutineContext = supervisor + Dispatchers.IO

    /**
     * Per-page import results that carry data. Additions synchronize on the list because downloads
     * in a group run concurrently. The list is cleared by startImport and handed to buildSummary
     * at the end.
     */
    private val results = mutableListOf<DataImportResult>()
    /**
     * The ordered top-level plan, where list position is run order. finishedWork advances with
     * indexOf(job) + 1, and group entries stand for their children, which run in parallel.
     */
    internal val jobs = mutableListOf<SyncJob>()

    private val translator: Translator by lazy(SyncServiceWorkerTranslatorClosure2)

    /**
     * Launches WORKER_COUNT coroutines as soon as the worker is constructed, each with a block
     * built from this instance. The list holds their Job handles.
     */
    private val workers = (0 until WORKER_COUNT).map {
        launch(Dispatchers.IO, block = SyncServiceWorkerSpecialInlinedMapLambda1(this@SyncServiceWorker))
    }

    fun setClient(client: SyncClient?) {
        synchronized(this) { this.client = client }
        // Pushes the current snapshot so that a newly attached client sees the state at once.
        launch { reportProgress() }
    }

    /**
     * Resets the plan and marks the sync as started. With a blank token it cancels instead, which
     * also cancels the supervisor and closes the channel for good.
     */
    fun startWork() {
        jobs.clear()
        repo.syncStarted()

        if (repo.getGalaxyToken().isBlank())
            return cancelWork(translator.translate("\u039c\u03b7 \u03b5\u03be\u03bf\u03c5\u03c3\u03b9\u03bf\u03b4\u03bf\u03c4\u03b7\u03bc\u03ad\u03bd\u03bf\u03c2"))

        transaction?.close() // close a transaction left over from a previous run
        // The initial WorkJob becomes jobs[0], and it is the only entry until its command extends
        // the plan.
        launch {
            jobs.add(WorkJob(translator.translate("\u039b\u03ae\u03c8\u03b7 \u03c0\u03bb\u03b7\u03c1\u03bf\u03c6\u03bf\u03c1\u03b9\u03ce\u03bd \u03c3\u03c5\u03b3\u03c7\u03c1\u03bf\u03bd\u03b9\u03c3\u03bc\u03bf\u03cd"),
                             SyncServiceWorkerStartWorkClosure1x1(this@SyncServiceWorker), null))
            reportProgress()
            jobChannel.send(jobs[0])
        }
    }

    /**
     * Searches non-group top-level jobs first, then the children of groups. An unknown id does
     * nothing, and a group's own id never matches. Connect jobs carry the profile's UUID, so
     * passing a profile id resends that connect job.
     */
    fun retryJob(id: UUID) {
        launch {
            val job = jobs.firstOrNull { it.id == id && it !is SyncGroup }
                    ?: jobs.filterIsInstance<SyncGroup>().flatMap { it.children }.firstOrNull { it.id == id }
                    ?: return@launch
            jobChannel.send(job)
        }
    }

    /**
     * The supervisor is cancelled first so no new work starts, and the channel is closed with the
     * reason so later sends fail. The client gets the error and an empty progress list before it
     * is detached. finishSignal runs last.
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
     * Cancels only the scope's job. It does not close the channel or the transaction, and it does
     * not call finishSignal.
     */
    override fun close() {
        coroutineContext.cancel(CancellationException("Service destroyed"))
    }

    /**
     * A top-level job advances the plan only when its status is Finished. A child advances it only
     * when its parent group reads Finished and the atomic getAndSet on parent.finished flips it
     * from false. As a result, exactly one of several concurrently finishing children moves on,
     * and the rest return. A job in Error never advances, so the plan waits for retryJob.
     */
    internal suspend fun finishedWork(job: SyncChild) {
        if (job.status == SyncJobStatus.Error) return
        if ((job.parent != null || job.status == SyncJobStatus.Finished) &&
            !(job.parent != null &&
                (job.parent!!.status != SyncJobStatus.Finished || job.parent!!.finished.getAndSet(true)))) {

            // For a child, the next step is computed from its group, since only the group sits in
            // jobs.
            val finishedJob = job.parent ?: job

            if (finishedJob == jobs.last()) {
                repo.syncFinished(true)
                repo.buildSummary(results)
                results.clear()
                jobs.clear()

                // jobs was just cleared, so this sends an empty progress list.
                reportProgress()
                withContext(Dispatchers.Main, SyncServiceWorkerFinishedWorkClosure2(this))

                finishSignal()
                val syncDuration = repo.getSyncDurationTime()
                val syncStartTime = repo.getSyncStartTime()

                sendFirebaseEvent(syncDuration, syncStartTime)
            } else {
                // Each child of a group is sent separately, and each send suspends until a worker
                // takes it. Example: a group with 3 children produces 3 sends, and up to 3 workers
                // run them at once.
                val nextJob = jobs[jobs.indexOf(finishedJob) + 1]
                if (nextJob is SyncGroup) nextJob.children.forEach { jobChannel.send(it) }
                else jobChannel.send(nextJob)
            }
        }
    }

    /**
     * Downloads receive the transaction as it stands when the job is dispatched.
     */
    internal suspend fun executeJob(job: SyncJob) {
        when (job) {
            is UploadJob -> executeUpload(job)
            is DownloadJob -> downloadAndImport(job, transaction)
            is WorkJob -> job.command(job)
        }
    }

    private suspend fun executeUpload(job: UploadJob) {
        // TODO : implement upload
        delay(100)
        TODO("Implement this at some point to handle $job")
    }

    /**
     * Builds the plan. Any exception, including the empty-entity case below, ends in
     * reportThrowableError, leaving this job in Error with the plan unextended.
     */
    internal suspend fun retrieveDownloadEntities(job: WorkJob) {
        try {

            reportWorking(job, translator.translate("\u0391\u03bd\u03ac\u03ba\u03c4\u03b7\u03c3\u03b7 \u03bb\u03af\u03c3\u03c4\u03b1\u03c2 \u03bf\u03bd\u03c4\u03bf\u03c4\u03ae\u03c4\u03c9\u03bd"))

            val response = repo.getEntities()
            if (response.hasError) return reportResponseError(job, response)
            val entities = response.value.toMutableList()
            if (entities.isNotEmpty()) {
                job.progress = 33
                job.description = translator.translate("\u0391\u03bd\u03ac\u03ba\u03c4\u03b7\u03c3\u03b7 \u03c0\u03c1\u03bf\u03c6\u03af\u03bb")
                reportProgress()
            } else throw MessageThrowable(translator.translate("\u0394\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b1\u03bd \u03bf\u03bd\u03c4\u03cc\u03c4\u03b7\u03c4\u03b5\u03c2 \u03b3\u03b9\u03b1 \u03bb\u03ae\u03c8\u03b7"))

            val profilesResponse = repo.getProfiles()
            // A profiles error whose message starts with "404" is treated as offline mode. In that
            // mode there are no profiles and per-profile entities go to the shared group.
            val offlineMode = profilesResponse.hasError && profilesResponse.errorMessage.startsWith("404")
            if (profilesResponse.hasError && !offlineMode) return reportResponseError(job, profilesResponse)
            val profiles = if (offlineMode) listOf() else profilesResponse.value

            job.progress = 66
            job.description = translator.translate("\u0395\u03c0\u03b5\u03be\u03b5\u03c1\u03b3\u03b1\u03c3\u03af\u03b1 \u03c0\u03bb\u03b7\u03c1\u03bf\u03c6\u03bf\u03c1\u03b9\u03ce\u03bd \u03b5\u03c0\u03b9\u03ba\u03bf\u03b9\u03bd\u03c9\u03bd\u03af\u03b1\u03c2")
            reportProgress()

            val cleanUpJob = WorkJob(translator.translate("\u039a\u03b1\u03b8\u03b1\u03c1\u03b9\u03c3\u03bc\u03cc\u03c2 \u03b1\u03c1\u03c7\u03b5\u03af\u03c9\u03bd"), this::cleanUpForImport)
            val startImport = WorkJob(translator.translate("\u0391\u03c1\u03c7\u03b9\u03ba\u03bf\u03c0\u03bf\u03af\u03b7\u03c3\u03b7 \u03b5\u03b9\u03c3\u03b1\u03b3\u03c9\u03b3\u03ae\u03c2"), this::startImport)

            val nonProfileSpecificJobs = SyncGroup(translator.translate("\u039a\u03bf\u03b9\u03bd\u03ac \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03b1"))
            // UUID.fromString throws on a malformed profile id, and the catch block reports that
            // as an error.
            val connectJobs = profiles.map { profile ->
                WorkJob(translator.translate("\u03a3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7"),
                        this::connectToProfile,
                        null,
                        id = UUID.fromString(profile.id))
            }
            // One group per profile, index-aligned with connectJobs.
            val profileSpecificJobs = profiles.map {
                SyncGroup(translator.translate("\u0394\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03b1 \u03c0\u03c1\u03bf\u03c6\u03af\u03bb %s", it.name))
            }

            // TODO: Make these methods more generic and reusable
            val moveJob = WorkJob(translator.translate("\u039c\u03b5\u03c4\u03b1\u03c6\u03bf\u03c1\u03ac \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd"), this::moveDocumentsToNewDatabase)
            val finalizeJob = WorkJob(translator.translate("\u039f\u03c1\u03b9\u03c3\u03c4\u03b9\u03ba\u03bf\u03c0\u03bf\u03af\u03b7\u03c3\u03b7 \u03b2\u03ac\u03c3\u03b7\u03c2 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd"), this::finalizeDatabase)
            val replaceDb = WorkJob(translator.translate("\u0391\u03bd\u03c4\u03b9\u03ba\u03b1\u03c4\u03ac\u03c3\u03c4\u03b1\u03c3\u03b7 \u03b2\u03ac\u03c3\u03b7\u03c2 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd"), this::replaceOldDbWithNew)
            val upKeepJob = WorkJob(translator.translate("\u0395\u03bd\u03b7\u03bc\u03ad\u03c1\u03c9\u03c3\u03b7 \u03c0\u03b9\u03bd\u03ac\u03ba\u03c9\u03bd"), this::upKeep)

            // Guarantees an "Enums" entity, matched case-insensitively, with pageSize 0, so it
            // downloads in a single request.
            if (entities.none { it.name.equals("enums", ignoreCase = true) }) {
                entities.add(
                    GalaxyEntity(
                        "Enums",
                        "",
                        0,
                        false
                    )
                )
            }

            // Example: with 2 profiles, per-profile entity A and shared entity B, each profile
            // group gets one A download and the shared group gets B, which makes 3 DownloadJobs.
            entities.forEach {
                if (it.perProfile && !offlineMode)
                    profileSpecificJobs.forEach { group ->
                        group.children.add(DownloadJob(it.name, it.name, it.pageSize, group,
                                description = translator.translate("\u03a3\u03b5 \u03b1\u03bd\u03b1\u03bc\u03bf\u03bd\u03ae")))
                    }
                else nonProfileSpecificJobs.children.add(DownloadJob(it.name, it.name, it.pageSize, nonProfileSpecificJobs,
                        description = translator.translate("\u03a3\u03b5 \u03b1\u03bd\u03b1\u03bc\u03bf\u03bd\u03ae")))
            }

            // Plan order is cleanup, startImport, the shared group, then a connect job and group
            // for each profile, then finalize, move, replace and upkeep, and a final cleanup. A
            // profile whose group is empty gets no connect job either.
            jobs.add(cleanUpJob)
            jobs.add(startImport)
            if (nonProfileSpecificJobs.children.isNotEmpty()) {
                jobs.add(nonProfileSpecificJobs)
                nonProfileSpecificJobs.children.forEach {
                    it.progress = 0
                    it.description = translator.translate("\u03a3\u03b5 \u03b1\u03bd\u03b1\u03bc\u03bf\u03bd\u03ae")
                }
            }
            profileSpecificJobs.forEachIndexed { idx, it ->
                if (it.children.isNotEmpty()) {
                    jobs.add(connectJobs[idx])
                    jobs.add(it)
                }
            }

            // With nothing to import, the plan is just the initial job, cleanup, startImport and
            // the trailing cleanup.
            val anythingToImport = nonProfileSpecificJobs.children.isNotEmpty() || profileSpecificJobs.flatMap { it.children }.isNotEmpty()

            if (anythingToImport) {
                jobs.add(finalizeJob)
                jobs.add(moveJob)
                jobs.add(replaceDb)
                jobs.add(upKeepJob)
            }

            // The trailing cleanup is a copy with a fresh id, so it is a separate entry from the
            // first cleanup for retryJob and for finishedWork's position checks.
            jobs.add(cleanUpJob.copy(id = UUID.randomUUID()))

            // This job is jobs[0], so finishing it sends the first cleanup job.
            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    private suspend fun downloadAndImport(job: DownloadJob, transaction: Transaction?) {
        try {

            // Example: table "Items" gives prefix "sync_Items".
            val prefix = "$SYNC_PREFIX${job.table}"
            // The transaction comes from startImport, which always runs before any download group.
            if (transaction == null)
                throw Throwable(translator.translate("\u03a3\u03c6\u03ac\u03bb\u03bc\u03b1 \u03ba\u03b1\u03c4\u03ac \u03c4\u03b7 \u03c3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7 \u03bc\u03b5 \u03c4\u03b7 \u03b2\u03ac\u03c3\u03b7 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd"))

            reportWorking(job, translator.translate("\u039b\u03ae\u03c8\u03b7 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd"))
            val ignores = repo.getSyncIgnored().getOrThrow
            var idx = 0
            val args = mutableMapOf<String, String>()
            // A pageSize above 0 turns on take/skip paging. With 0, no arguments are sent and the
            // loop runs once.
            if (job.pageSize > 0) args["take"] = job.pageSize.toString()
            do {
                reportProgressUpdate(job, translator.translate("E\u03b9\u03c3\u03b1\u03b3\u03c9\u03b3\u03ae \u03c3\u03b5\u03bb\u03af\u03b4\u03b1\u03c2 %s", "${idx + 1}"), 0)
                // Example: table Items, page idx 2 gives sync_Items_<job id>_002.json.
                val fname = "${prefix}_${job.id}_${idx.toString().padStart(3, '0')}.json"

                // Example: pageSize 500, idx 2 gives skip=1000.
                if (job.pageSize > 0) args["skip"] = (job.pageSize * idx).toString()
                val stream = repo.getEntityStream(job.table, args).getOrThrow

                // Imports either straight from the stream or through a temporary file, depending
                // on the repository setting. Any getOrThrow failure jumps to the catch block.
                val res: DataImportResult = if (repo.getStreamDataToDb()) {
                    repo.importSyncStream(job.table, stream, transaction, ignores.ignored).getOrThrow
                } else {
                    repo.saveStream(stream, fname).getOrThrow
                    repo.importSyncFile(job.table, fname, transaction, ignores.ignored).getOrThrow
                }

                // Runs after either import path.
                repo.deleteSyncFile(fname)
                if (res.hasData) synchronized(results) { results.add(res) }
                idx++
            } while (job.pageSize > 0 && res.hasData)
            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    /**
     * Runs both at the start and at the end of the plan.
     */
    private suspend fun cleanUpForImport(job: WorkJob) {
        reportWorking(job, translator.translate("\u0394\u03b9\u03b1\u03b3\u03c1\u03b1\u03c6\u03ae \u03c0\u03b1\u03bb\u03b1\u03b9\u03ce\u03bd \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd"))
        val response = repo.clearSyncFolder()
        if (response.hasError) return reportResponseError(job, response)

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * Resets the page results, creates the empty database and then opens the import transaction
     * that downloads and finalizeDatabase depend on. On any error the handler returns early and
     * transaction is left as it was.
     */
    private suspend fun startImport(job: WorkJob) {
        reportWorking(job, translator.translate("\u0394\u03b7\u03bc\u03b9\u03bf\u03c5\u03c1\u03b3\u03af\u03b1"))
        results.clear()

        val result = repo.createEmptyDb()
        if (result.hasError) return reportResponseError(job, result)

        reportProgressUpdate(job, translator.translate("\u0391\u03c1\u03c7\u03b9\u03ba\u03bf\u03c0\u03bf\u03af\u03b7\u03c3\u03b7..."), 50)
        val importResult = repo.startImport()
        if (importResult.hasError) return reportResponseError(job, importResult)

        transaction = importResult.value
        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * job.id holds the profile id. The profile's download group is sent only after this job
     * finishes, so its config is already downloaded by then.
     */
    private suspend fun connectToProfile(job: WorkJob) {
        try {
            reportWorking(job, translator.translate("\u03a3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7 \u03bc\u03b5 \u03c0\u03c1\u03bf\u03c6\u03af\u03bb %s", job.name))
            val response = repo.connectToProfile(job.id)
            if (response.hasError) return reportResponseError(job, response)

            val configResponse = repo.downloadConfig()
            if (configResponse.hasError) return reportResponseError(job, configResponse)

            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    /**
     * Same report, call and advance pattern as the other single-step handlers. An error response
     * stops the plan at this job.
     */
    private suspend fun moveDocumentsToNewDatabase(job: WorkJob) {
        reportWorking(job, "") // TODO add translations to this section
        val response = repo.moveUsedDocuments()
        if (response.hasError) return reportResponseError(job, response)

        reportSuccess(job)
        finishedWork(job)
    }

    private suspend fun upKeep(job: WorkJob) {
        reportWorking(job, "") // TODO add translations to this section
        val response = repo.upKeep()
        if (response.hasError) return reportResponseError(job, response)

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * Commits the import transaction through finishImport. A null transaction is reported as this
     * job's error.
     */
    private suspend fun finalizeDatabase(job: WorkJob) {
        try {

            reportWorking(job, "")
            val trans = transaction
                    ?: throw MessageThrowable(translator.translate("\u03a5\u03c0\u03ae\u03c1\u03be\u03b5 \u03c0\u03c1\u03cc\u03b2\u03bb\u03b7\u03bc\u03b1 \u03ba\u03b1\u03c4\u03ac \u03c4\u03b7\u03bd \u03b1\u03bd\u03ac\u03b3\u03bd\u03c9\u03c3\u03b7 \u03b1\u03c0\u03cc \u03c4\u03b7 \u03b2\u03ac\u03c3\u03b7 \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03c9\u03bd"))
            repo.finishImport(trans).getOrThrow
            reportSuccess(job)
            finishedWork(job)
        } catch (ex: Throwable) {
            reportThrowableError(job, ex)
        }
    }

    private suspend fun replaceOldDbWithNew(job: WorkJob) {
        reportWorking(job, "") // TODO add translations to this section
        val response = repo.replaceDB()
        if (response.hasError) return reportResponseError(job, response)

        reportSuccess(job)
        finishedWork(job)
    }

    /**
     * Sets started, which reportSuccess uses for elapsed time, and resets progress to 0.
     */
    private suspend fun reportWorking(job: SyncJob, message: String) {
        job.status = SyncJobStatus.Working
        job.started = System.currentTimeMillis()
        job.progress = 0
        job.description = message
        reportProgress()
    }

    /**
     * Example: started at 10000 ms and finished at 12345 ms gives 2.345. String.format uses the
     * default locale, so the decimal separator may differ. A job that was never started gets an
     * empty description.
     */
    private suspend fun reportSuccess(job: SyncJob) {
        job.progress = 100
        if (job.started > 0) {
            val time = (System.currentTimeMillis() - job.started) / 1000F
            job.description = translator.translate("%s \u03b4\u03b5\u03c5\u03c4\u03b5\u03c1\u03cc\u03bb\u03b5\u03c0\u03c4\u03b1",
                                                  String.format("%.3f", time))
        } else job.description = ""
        job.status = SyncJobStatus.Finished
        reportProgress()
    }

    /**
     * Stores the underlying cause when there is one. Callers return right after this without
     * calling finishedWork.
     */
    private suspend fun reportResponseError(job: SyncJob, response: Result<*>) {
        if (!response.hasError) return
        repo.logError(response.error)
        job.status = SyncJobStatus.Error
        job.error = response.error.cause ?: response.error
        job.description = response.errorMessage
        reportProgress()
    }

    /**
     * Falls back to a translated generic message when the throwable has no message.
     */
    private suspend fun reportThrowableError(job: SyncJob, error: Throwable) {
        repo.logError(error)
        job.status = SyncJobStatus.Error
        job.error = error.cause ?: error
        job.description = error.message ?: translator.translate("\u03a3\u03c6\u03ac\u03bb\u03bc\u03b1")
        reportProgress()
    }

    /**
     * Pushes only on a real change, to limit client updates.
     */
    private suspend fun reportProgressUpdate(job: SyncJob, description: String, progress: Int) {
        if (job.progress != progress || description != job.description) {
            job.progress = progress
            job.description = description
            reportProgress()
        }
    }

    /**
     * Flattens the plan with each group followed by its children. Example: [A, G(c1, c2)] becomes
     * [A, G, c1, c2].
     */
    private suspend fun reportProgress() {
        // TODO : maybe limit how often updates are sent (atm this may be called too many times)
        val progress = jobs.flatMap { if (it is SyncGroup) listOf(it.toProgress()) + it.children.map { it.toProgress() } else listOf(it.toProgress()) }
        withContext(Dispatchers.Main) { client?.updateProgress(progress) }
    }

    // private helper methods
    private fun sendFirebaseEvent(syncDuration: Long, syncStartTime: Long) {
        val durationWithPrefix = DateTimeUtils.prettifyDuration(syncDuration)
        val startTime = DateTimeUtils.getCalendarFromTS(syncStartTime)

        val bundle =
                bundleOf("SYNC_START_TIME" to "${startTime.time}",
                        "SYNC_DURATION" to durationWithPrefix)

        repo.logFirebaseEvent("SFA_application_sync_succeeded", bundle)
    }

    companion object {
        /**
         * The number of coroutines launched at construction.
         */
        private const val WORKER_COUNT = 8
        private const val SYNC_PREFIX = "sync_"
    }
}
