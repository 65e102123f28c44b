/*
 * Runs a data download as a WorkManager coroutine worker in the foreground, tracking each step in
 * a progress list that drives both a notification and the progress published through
 * SyncCommunications. The progress list is rebuilt by updateProgressItems, changed by
 * updateProgress and read by publishProgress; all three hold progressUpdateMutex, so the
 * once-a-second publisher never sees a half-edited list. Steps run through executeWithRetry or
 * downloadEntity, which mark an error and then suspend in waitForAction until a matching Retry or
 * a Cancel arrives. Per-table record counts gather in entityStats and feed generateSummary and
 * generateReport.
 */
package gr.dorbeno.sfa.service.sync.download

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.sync.SyncActivity
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.api.HostSelectionInterceptor
import gr.dorbeno.sfa.data.api.TimeoutInterceptor
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.db.SyncIgnore
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.SyncRepository
import gr.dorbeno.sfa.service.sync.SyncCommunications
import gr.dorbeno.sfa.service.sync.SyncStatus
import gr.dorbeno.sfa.service.sync.SyncSummary
import gr.dorbeno.sfa.service.sync.SyncSummaryItem
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

/**
 * Entry point for WorkManager; everything below is state and helpers for one run of the worker.
 */
class SyncDownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Lazy so the cast happens on first use, after the worker has its application context.
     */
    internal val app: Application by lazy {
        applicationContext as Application
    }

    /**
     * Moves the whole run onto Dispatchers.Default; the body is the block object passed as the
     * second argument.
     */
    override suspend fun doWork(): Result =
        withContext(Dispatchers.Default, SyncDownloadWorkerDoWorkClosure2(this))

    /**
     * Built once on first access: a database manager on its own single-thread dispatcher, a file
     * manager rooted at filesDir, preferences, and an API client whose two interceptors each
     * receive a block built over the same prefs instance.
     */
    internal val repo: SyncRepository by lazy {
        val prefs = AppPreferences(applicationContext)
        val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val db = DBManagerImpl(app, dispatcher)
        val fileManager = FileManager(
            app.applicationContext,
            app.filesDir
        )
        SyncRepository(
            app,
            db,
            fileManager,
            prefs,
            AppClient(
                HostSelectionInterceptor(SyncDownloadWorkerRepoClosure2x1(prefs)),
                TimeoutInterceptor(SyncDownloadWorkerRepoClosure2x2(prefs))
            )
        )
    }

    /**
     * Resolved lazily from the worker's context by the given initializer.
     */
    private val notificationManager: NotificationManager by lazy(
        SyncDownloadWorkerNotificationManagerClosure2(context)
    )

    /**
     * Set only by waitForAction when a Cancel command arrives; checkCancellation turns it into a
     * CancellationException at the next check.
     */
    internal var isCancelled: Boolean = false
    /**
     * Jobs launched by the CoroutineScope extensions below, kept so they can be referenced after
     * launch.
     */
    internal var commandJob: Job? = null
    internal var progressUpdateJob: Job? = null
    internal var syncStart: Long = 0L
    /**
     * Sticky flag: once any imported page reports warnings it stays true, and generateReport adds
     * a warning line.
     */
    private var warnings: Boolean = false
    /**
     * Guards progressList and lastPublishedProgress across the concurrent entity downloads and the
     * progress ticker.
     */
    private val progressUpdateMutex = Mutex()
    /**
     * Record totals keyed by table name; each page's counts are added to the stored value.
     */
    internal val entityStats: MutableMap<String, EntityStats> = java.util.concurrent.ConcurrentHashMap() // entities download side by side
    internal val profiles: MutableList<DownloadProfileData> = mutableListOf()

    // Progress UI state
    private val progressList = mutableListOf<DownloadProgressItem>()
    /**
     * Last list sent to SyncCommunications; publishProgress compares against it so an unchanged
     * state is not republished or re-notified.
     */
    internal var lastPublishedProgress: List<DownloadProgress>? = null

    companion object {
        private const val NOTIFICATION_ID = 1580051
        /**
         * Milliseconds between progress publications in startProgressUpdates.
         */
        private const val PROGRESS_INTERVAL = 1000L
        internal const val THREADS = 4

        const val KEY_ENTITIES = "entities"

        /**
         * Stands in as the profile id of the shared section, giving ids like "downloading_"
         * followed by this UUID.
         */
        internal val COMMON_ID: UUID by lazy(SyncDownloadWorkerCompanionCOMMONIDClosure2)
    }

    /**
     * Channels exist only from API 26, so older devices skip this; failures are swallowed by
     * tryIgnored. The channel id must match the one createForegroundInfo uses.
     */
    internal fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tryIgnored {
                val channelId = context.getString(R.string.sync_channel_id)
                val name = context.getString(R.string.sync_channel_name)
                val importance = NotificationManager.IMPORTANCE_LOW
                val channel = NotificationChannel(channelId, name, importance).apply {
                    // Private visibility hides the notification's content on a secure lock screen.
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Builds the single foreground notification; every call uses NOTIFICATION_ID, so each one
     * replaces the previous notification rather than adding another.
     */
    internal fun createForegroundInfo(
        context: Context,
        text: String,
        failure: Boolean,
        progress: Int,
        id: String? = null,
        sectionId: String? = null
    ): ForegroundInfo {
        val channelId = context.getString(R.string.sync_channel_id)
        val intent = Intent(context, SyncActivity::class.java)
        // Tapping the notification opens SyncActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing with a determinate bar out of 100; setOnlyAlertOnce keeps the per-second updates
        // from alerting again.
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(repo.getString("Galaxy Mobile SFA συγχρονισμός"))
            .setContentText(text)
            .setSmallIcon(if (failure) R.drawable.ic_error else R.drawable.ic_sync)
            .setOngoing(true)
            .setProgress(100, progress, false)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .addAction(
                R.drawable.ic_cancel,
                repo.getString("Ακύρωση"),
                SyncDownloadNotificationReceiver.cancelIntent(context)
            )

        // A retry button is offered only for an errored item that has an id; id and sectionId pass
        // to the receiver so the resulting command can be matched by waitForAction.
        if (failure && id != null) {
            notificationBuilder.addAction(
                R.drawable.ic_refresh,
                repo.getString("Νέα προσπάθεια"),
                SyncDownloadNotificationReceiver.retryIntent(context, id, sectionId)
            )
        }

        return ForegroundInfo(
            NOTIFICATION_ID, notificationBuilder.build()
        )
    }

    /**
     * Derives the notification from the full flat list, so children count toward the percentage:
     * 20 items with 5 finished give 5 * 100 / 20 = 25.
     */
    private fun updateNotification(
        context: Context,
        list: List<DownloadProgressItem>
    ) {
        val total = list.size
        val finished = list.count { it.status == SyncStatus.FINISHED }
        // An empty list gives 0 instead of dividing by zero.
        val progress = (if (total > 0) (finished * 100 / total) else 0).coerceIn(0..100)
        // The first item, in list order, whose status withIn accepts between WORKING and ERROR
        // becomes the text and decides the error icon.
        val current = list.find { it.status.withIn(SyncStatus.WORKING, SyncStatus.ERROR) }

        val text = StringBuilder().apply {
            if (current == null) {
                append(repo.getString("Λήψη δεδομένων..."))
            } else {
                append(current.name)
                // Pages are stored from 0 and shown from 1, so page 2 reads as page 3; the page is
                // shown only while WORKING.
                if (current.page >= 0 && current.status == SyncStatus.WORKING) {
                    append(" ")
                    append(repo.getString("Σελίδα %s", (current.page + 1).toString()))
                }
            }
        }.toString()

        setForegroundAsync(
            createForegroundInfo(
                context,
                text,
                current?.status == SyncStatus.ERROR,
                progress,
                current?.id,
                current?.sectionId
            )
        )
    }

    /**
     * Launched in the caller's scope, so the listener is cancelled together with that scope.
     */
    internal fun CoroutineScope.startListeningToCommands(context: Context) {
        commandJob = launch(
            block = SyncDownloadWorkerStartListeningToCommandsClosure(this@SyncDownloadWorker, context)
        )
    }

    /**
     * Throws the same CancellationException type that executeWithRetry and downloadEntity rethrow,
     * so a user cancel bypasses their retry handling.
     */
    private fun checkCancellation() {
        if (isCancelled) {
            throw CancellationException("Sync cancelled by user")
        }
    }

    /**
     * Suspends until the first command from commandFlow passes the filter built from these ids.
     * Returns true only for a Retry whose sectionId and entityId both equal the arguments; a
     * Cancel sets isCancelled, and any other command returns false.
     */
    internal suspend fun waitForAction(sectionId: String, entityId: String? = null): Boolean {
        val command = SyncDownloadWorkerWaitForActionInlinedFilterClosure(
            SyncCommunications.commandFlow,
            sectionId,
            entityId
        ).first()

        if (command is DownloadCommand.Retry && command.sectionId == sectionId && command.entityId == entityId) {
            return true
        }
        if (command is DownloadCommand.Cancel) {
            isCancelled = true
        }
        return false
    }

    /**
     * Rebuilds the whole ordered list that the UI shows: fixed setup steps, the shared section
     * with its non-per-profile entities, a connect and a download section per profile with its
     * per-profile entities, then fixed closing steps. With 2 shared entities, 3 per-profile ones
     * and 2 profiles the list has 6 + 2 + 2 * 5 + 5 = 23 items.
     */
    internal suspend fun updateProgressItems(
        entities: List<DownloadEntityData> = emptyList(),
        profiles: List<DownloadProfileData> = emptyList()
    ) {
        progressUpdateMutex.withLock {
            // Built into a separate list because buildProgressItem looks up the previous status in
            // progressList, which must still hold the old items.
            val entries = mutableListOf<DownloadProgressItem>()
            entries.add(buildProgressItem(id = DownloadSection.CLEAR_FILES.id, name = repo.getString("Διαγραφή παλαιών δεδομένων")))
            entries.add(buildProgressItem(id = DownloadSection.RETRIEVING_ENTITIES.id, name = repo.getString("Λήψη οντοτήτων")))
            entries.add(buildProgressItem(id = DownloadSection.PREPARING_DATABASE.id, name = repo.getString("Προετοιμασία βάσης δεδομένων")))
            entries.add(buildProgressItem(id = DownloadSection.RETRIEVING_PROFILES.id, name = repo.getString("Λήψη προφίλ")))
            entries.add(buildProgressItem(id = DownloadSection.INITIALIZING.id, name = repo.getString("Αρχικοποίηση...")))
            entries.add(buildProgressItem(id = DownloadSection.DOWNLOADING.id + "$COMMON_ID", name = repo.getString("Λήψη κοινών δεδομένων προφίλ")))
            // Child items share the section id as sectionId and use the entity name as their own
            // id.
            entities.filter { !it.perProfile }.forEach { entity ->
                entries.add(buildProgressItem(id = DownloadSection.DOWNLOADING.id + "$COMMON_ID", childId = entity.name, name = entity.name))
            }
            profiles.forEach { profile ->
                entries.add(buildProgressItem(id = DownloadSection.CONNECTING.id + profile.id, name = repo.getString("Σύνδεση σε προφίλ") + " ${profile.name}"))
                entries.add(buildProgressItem(id = DownloadSection.DOWNLOADING.id + profile.id, name = repo.getString("Λήψη δεδομένων προφίλ") + " ${profile.name}"))
                entities.filter { it.perProfile }.forEach { entity ->
                    entries.add(buildProgressItem(id = DownloadSection.DOWNLOADING.id + profile.id, childId = entity.name, name = entity.name))
                }
            }
            entries.add(buildProgressItem(id = DownloadSection.FINALIZING.id, name = repo.getString("Οριστικοποίηση")))
            entries.add(buildProgressItem(id = DownloadSection.TRANSFER_DATA.id, name = repo.getString("Μεταφορά δεδομένων")))
            entries.add(buildProgressItem(id = DownloadSection.UPKEEP.id, name = repo.getString("Ενημέρωση βάσης δεδομένων")))
            entries.add(buildProgressItem(id = DownloadSection.REPLACING_DATABASE.id, name = repo.getString("Αντικατάσταση βάσης δεδομένων")))
            entries.add(buildProgressItem(id = DownloadSection.CLEAN_UP_FILES.id, name = repo.getString("Καθαρισμός")))

            // Replaced only after all entries are built, so existing statuses and errors survive a
            // rebuild.
            progressList.clear()
            progressList.addAll(entries)
        }
    }

    /**
     * Finds the matching item of the previous list to keep its status and error; page, start and
     * end always restart unset.
     */
    private fun buildProgressItem(
        id: String,
        childId: String? = null,
        name: String
    ): DownloadProgressItem {
        // Section items match on id with no parent; child items match on parent id and child id.
        val prev = progressList.find {
            (childId == null && it.id == id && it.sectionId == null) ||
                    (childId != null && it.sectionId == id && it.id == childId)
        }

        return DownloadProgressItem(
            id = childId ?: id,
            name = name,
            sectionId = if (childId != null) id else null,
            status = prev?.status ?: SyncStatus.NONE,
            start = 0,
            end = -1,
            error = prev?.error
        )
    }

    /**
     * Changes one item found by the same matching rule as buildProgressItem; an unknown id is
     * ignored. An error forces ERROR, otherwise a null status keeps the old one.
     */
    internal suspend fun updateProgress(
        sectionId: String,
        entityId: String? = null,
        status: SyncStatus? = null,
        page: Int? = null,
        error: Throwable? = null
    ) {
        progressUpdateMutex.withLock {
            val idx = progressList.indexOfFirst {
                (entityId == null && it.id == sectionId && it.sectionId == null) ||
                        (entityId != null && it.sectionId == sectionId && it.id == entityId)
            }
            if (idx == -1) return
            val old = progressList[idx]
            // Each call sets error to the given argument, so any call without one clears the
            // previous error; executeWithRetry's WORKING update on retry does this.
            val newStatus = if (error != null) SyncStatus.ERROR else (status ?: old.status)
            // start is set only on STARTED and end only on FINISHED; STARTED at 1000 and FINISHED
            // at 4000 let publishProgress report 3000 ms.
            val newStart = when (status) {
                SyncStatus.STARTED -> System.currentTimeMillis()
                else -> old.start
            }
            val newEnd = when (status) {
                SyncStatus.FINISHED -> System.currentTimeMillis()
                else -> old.end
            }
            progressList[idx] =
                old.copy(
                    status = newStatus,
                    page =
                        if (status == SyncStatus.WORKING) page ?: old.page else -1,
                    start = newStart,
                    end = newEnd,
                    error = error
                )
        }
    }

    /**
     * Turns the flat list into sections with nested children, publishes them only if they differ
     * from the last published list, and then refreshes the notification; any failure is swallowed
     * so the ticker keeps running.
     */
    internal suspend fun publishProgress(context: Context) {
        progressUpdateMutex.withLock {
            try {
                val progressItems = progressList
                    .filter { it.sectionId == null }
                    .map { section ->
                        val children =
                            progressList.filter { it.sectionId == section.id }
                        // A section shows ERROR when any child has failed, even if its own status
                        // says otherwise.
                        val status =
                            when {
                                children.any { child ->
                                    child.status == SyncStatus.ERROR
                                } -> SyncStatus.ERROR
                                else -> section.status
                            }
                        val time =
                            when {
                                // A duration is reported only when both timestamps are set;
                                // otherwise -1.
                                section.start > 0 && section.end > 0 ->
                                    (section.end - section.start)
                                else -> -1L
                            }
                        DownloadProgress(
                            id = section.id,
                            description = section.name,
                            status = status,
                            duration = time,
                            error = section.error,
                            children =
                                children.map { child ->
                                    val currentPage =
                                        when {
                                            // The child's description gains a one-based page
                                            // suffix while it is WORKING.
                                            child.page >= 0
                                                    && child.status == SyncStatus.WORKING
                                                ->
                                                " " + repo.getString("Σελίδα %s", (child.page + 1).toString())
                                            else -> ""
                                        }
                                    val childTime =
                                        when {
                                            child.start > 0 && child.end > 0 ->
                                                (child.end - child.start)
                                            else -> -1L
                                        }
                                    DownloadProgress(
                                        id = child.id,
                                        description = child.name + currentPage,
                                        status = child.status,
                                        duration = childTime,
                                        error = child.error
                                    )
                                }
                        )
                    }
                if (lastPublishedProgress != progressItems) {
                    SyncCommunications.publishDownloadProgress(progressItems)
                    lastPublishedProgress = progressItems
                    updateNotification(context, progressList)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Publishes every PROGRESS_INTERVAL until the scope is cancelled; the first publication comes
     * after one full interval.
     */
    internal fun CoroutineScope.startProgressUpdates(context: Context) {
        progressUpdateJob = launch {
            while (isActive) {
                delay(PROGRESS_INTERVAL)
                publishProgress(context)
            }
        }
    }

    /**
     * Runs one section step with progress marks: STARTED once, WORKING on each attempt, FINISHED
     * after success. A failure is logged and shown as ERROR, then waits for a command; a matching
     * Retry loops, anything else ends with a CancellationException.
     */
    internal suspend fun <T> executeWithRetry(
        sectionId: String,
        block: suspend () -> T
    ): T {
        // Sent once outside the loop, so the section's start time is that of the first attempt.
        updateProgress(sectionId, status = SyncStatus.STARTED)
        var retry = true
        while (retry) {
            try {
                updateProgress(sectionId, status = SyncStatus.WORKING)
                checkCancellation()
                return block().also {
                    updateProgress(sectionId, status = SyncStatus.FINISHED)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                repo.logError(e)
                updateProgress(sectionId, error = e)
                // A Retry is ignored if a Cancel was already recorded.
                retry = waitForAction(sectionId) && !isCancelled
            }
        }
        throw CancellationException("Operation cancelled by user")
    }

    /**
     * Marks the profile's download section started and finished around the block run on
     * Dispatchers.IO; the entity downloads themselves happen inside that block.
     */
    internal suspend fun downloadProfileData(
        profile: UUID,
        data: SyncImportData,
        entities: List<DownloadEntityData>,
        partial: Boolean,
        ignored: List<SyncIgnore>,
        first: Boolean
    ) {
        updateProgress(DownloadSection.DOWNLOADING.id + profile, status = SyncStatus.STARTED)

        withContext(
            Dispatchers.IO,
            SyncDownloadWorkerDownloadProfileDataClosure2(this, entities, profile, data, partial, first, ignored)
        )

        updateProgress(DownloadSection.DOWNLOADING.id + profile, status = SyncStatus.FINISHED)
    }

    /**
     * Downloads one entity page by page under the profile's download section. On failure the
     * entity is marked ERROR and waits; a matching Retry restarts it from page 0, otherwise it
     * returns without throwing and leaves the item in ERROR.
     */
    internal suspend fun downloadEntity(
        profile: UUID,
        entity: String,
        data: SyncImportData,
        clearBeforeImport: Boolean,
        ignored: List<SyncIgnore>,
        pageSize: Int
    ) {
        // Same section id form as the items from updateProgressItems, so profile ids and COMMON_ID
        // both resolve.
        val fullId = DownloadSection.DOWNLOADING.id + profile

        while (true) {
            try {
                // Re-sent on every retry, so the start time is that of the latest attempt.
                updateProgress(fullId, entity, SyncStatus.STARTED, page = 0)

                var currentPage = 0
                var hasMore = true

                while (hasMore) {
                    // Checked before each page, so a Cancel received elsewhere stops paging at the
                    // next page boundary.
                    checkCancellation()

                    val stream = repo.retrieveData(entity, currentPage, pageSize).getOrThrow

                    updateProgress(fullId, entity, SyncStatus.WORKING, page = currentPage)

                    val importResults = when {
                        // Without direct import each page is written to a file first, then
                        // imported from that file; otherwise the stream is imported straight away.
                        !repo.directImport() -> {
                            // Page number padded to three digits: profile P, entity Items, page 7
                            // gives sync_P_Items_007.json; from page 1000 on it grows to four
                            // digits.
                            val fileName =
                                "sync_${profile}_${entity}_${
                                    currentPage.toString().padStart(3, '0')
                                }.json"

                            repo.saveDataToFile(fileName, stream).getOrThrow

                            repo.importFileData(
                                entity,
                                currentPage,
                                fileName,
                                data,
                                ignored,
                                clearBeforeImport
                            ).getOrThrow
                        }

                        else -> {
                            repo.importData(
                                entity,
                                currentPage,
                                stream,
                                data,
                                ignored,
                                clearBeforeImport
                            ).getOrThrow
                        }
                    }

                    // One page with warnings makes the whole run report warnings.
                    warnings = warnings || importResults.any { it.warnings }

                    // Read-modify-write per table: a stored 100 plus a page result of 50 gives
                    // 150.
                    importResults.forEach { result ->
                        (entityStats.opt(result.table) ?: EntityStats(result.table, 0))
                            .let {
                                it.copy(records = it.records + result.records)
                            }
                            .also { stats ->
                                entityStats[result.table] = stats
                            }
                    }

                    // Paging stops on a zero page size or a page without any records
                    hasMore = pageSize != 0 && importResults.any { it.records != 0 }.also {
                        // The page number advances only when another page will be requested.
                        if (it) currentPage++
                    }
                }
                // FINISHED resets the page to -1 in updateProgress, so the passed page is not
                // kept.
                updateProgress(fullId, entity, SyncStatus.FINISHED, page = currentPage)
                break
            } catch (e: Throwable) {
                // Cancellation escapes without logging or waiting, ending the entity and
                // propagating to the caller.
                if (e is CancellationException) throw e
                repo.logError(e)
                updateProgress(fullId, entity, error = e)

                // Ids match the retry action of the notification item for this entity.
                if (!waitForAction(fullId, entity)) break
            }
        }
    }

    /**
     * Records counted for one table across all pages and profiles.
     */
    internal data class EntityStats(val entityName: String, var records: Int = 0)

    /**
     * Ids of the progress sections; CONNECTING and DOWNLOADING are prefixes completed by a profile
     * id or COMMON_ID.
     */
    internal enum class DownloadSection(val id: String) {
        CLEAR_FILES("clearing_files"),
        RETRIEVING_ENTITIES("retrieving_entities"),
        PREPARING_DATABASE("preparing_database"),
        RETRIEVING_PROFILES("retrieving_profiles"),
        INITIALIZING("initializing"),
        CONNECTING("connecting_profile_"),
        DOWNLOADING("downloading_"),
        FINALIZING("finalizing"),
        TRANSFER_DATA("transfer_data"),
        UPKEEP("upkeep"),
        REPLACING_DATABASE("replacing_database"),
        CLEAN_UP_FILES("cleaning_up")
    }

    /**
     * One progress row: a section when sectionId is null, else a child of that section. page -1
     * means none; start 0 and end -1 mean no timing yet.
     */
    private data class DownloadProgressItem(
        val id: String,
        val name: String,
        val sectionId: String?,
        val status: SyncStatus,
        val page: Int = -1,
        val start: Long,
        val end: Long,
        val error: Throwable? = null
    )

    /**
     * Builds one summary row per selected entity of each input group, with unselected groups as a
     * single failed row with blank names. Group "all" takes every table found in the stats; other
     * groups count only their listed entities.
     */
    internal suspend fun generateSummary(
        entityStats: List<EntityStats>,
        totalTime: Long,
        inputEntityData: List<SyncCommunications.DownloadEntity>
    ): SyncSummary {
        val duplicates = repo.getItemDuplicates()
        val items = mutableListOf<SyncSummaryItem>()

        inputEntityData
            .forEach { fetched ->
                when {
                    !fetched.selected -> {
                        items.add(
                            SyncSummaryItem(
                                group = fetched.group,
                                name = "",
                                entity = "",
                                success = false
                            )
                        )
                    }

                    // Rows come from the stats, so entities that imported nothing do not appear
                    // for this group.
                    fetched.group == "all" -> {
                        entityStats
                            .groupBy { it.entityName }
                            .forEach { (entity, list) ->
                                items.add(
                                    SyncSummaryItem(
                                        group = fetched.group,
                                        name = entity,
                                        entity = entity,
                                        success = true,
                                        count = list.sumOf { it.records }
                                    )
                                )
                            }
                    }

                    else -> {
                        // Names match case-insensitively and counts sum across entries; an entity
                        // with no stats still appears as successful with count 0.
                        fetched.entities
                            .forEach { entity ->
                                val count =
                                    entityStats
                                        .filter { it.entityName.equals(entity, true) }
                                        .sumOf { it.records }

                                items.add(
                                    SyncSummaryItem(
                                        group = fetched.group,
                                        name = entity,
                                        entity = entity,
                                        success = true,
                                        count = count
                                    )
                                )
                            }
                    }
                }
            }

        return SyncSummary(totalTime, false, items, duplicates)
    }

    /**
     * Text report: duration (or "-" when not positive), a blank line, one "entity: count" line per
     * successful row, then warning and duplicate notices.
     */
    internal suspend fun generateReport(summary: SyncSummary): String =
        StringBuilder().also { sb ->
            sb.append(repo.getString("Διάρκεια συγχρονισμού"))
            sb.append(":")
            // A time of 0 or less prints a dash instead of a formatted duration.
            if (summary.time > 0) sb.append(DateTimeUtils.prettifyDuration(summary.time))
            else sb.append("-")
            sb.append('\n')
            sb.append('\n')

            summary.items.filter { it.success }.forEach { item ->
                sb.append(item.entity)
                sb.append(": ")
                sb.append(item.count)
                sb.append('\n')
            }

            sb.appendLine()

            // Reads the worker's warnings flag, not the summary, so it reflects only the imports
            // run by this worker.
            if (warnings)
                sb.append(
                    repo.getString(
                        "Υπήρχαν προειδοποιήσεις " + "κατά τη διάρκεια του συγχρονισμού, ελέγξτε το α" + "ρχείο καταγραφής σφαλμάτων"
                    )
                )
                    .appendLine()

            sb.appendLine()

            // The full duplicate list goes to the error log, while the report carries only a short
            // notice.
            if (summary.duplicates.isNotEmpty()) {
                repo.logError(
                    Throwable(
                        repo.getString("Βρέθηκαν διπλότυπες εγγραφές χαρακτηριστικών σε κάποια προϊόντα") + "\n" + summary.duplicates.joinToString(
                            "\n"
                        )
                    )
                )

                sb.append(
                    repo.getString(
                        "Παρακαλώ ελέγξτε το αρχείο σφαλμάτων για πρ" + "οϊόντα με " + "διπλότυπα χαρακτηριστικά"
                    )
                ).appendLine()
            }

        }.toString()
}
