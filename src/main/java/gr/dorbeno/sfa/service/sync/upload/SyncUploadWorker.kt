/*
 * Uploads selected records as a foreground WorkManager job with an ongoing notification. The input
 * is a pipe-separated list of entity:id:name entries. It is parsed and seeded into a progress
 * list; then upload instructions are loaded, and each matching entry is built, sent and followed
 * by the instruction's success queries. Every status change goes through updateProgress, which
 * locks the shared progress list, publishes a snapshot through SyncCommunications and redraws the
 * notification. A failing entry is recorded and the loop goes on, while a failure before the loop
 * ends the job with a failure result.
 */
package gr.dorbeno.sfa.service.sync.upload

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
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.SyncRepository
import gr.dorbeno.sfa.service.sync.SyncCommunications
import gr.dorbeno.sfa.service.sync.SyncStatus
import gr.dorbeno.sfa.service.sync.SyncSummary
import gr.dorbeno.sfa.service.sync.SyncSummaryItem
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.withIn
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyncUploadWorker(context: Context,
                       params: WorkerParameters): CoroutineWorker(context, params) {

    /**
     * KEY_SEND_ENTITIES is the input data key the caller must fill; INIT and LOAD_SETTINGS
     * together form the entity:id key of the settings-loading progress row.
     */
    companion object {
        const val   KEY_SEND_ENTITIES = "entities_to_send"

        private const val INIT = "initialization"
        private const val LOAD_SETTINGS = "load_settings"

        /**
         * One fixed id, so each foreground update replaces the same notification instead of
         * posting another.
         */
        private const val NOTIFICATION_ID = 1580052
    }

    private val app by lazy { applicationContext as Application }
    private val notificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val progressMutex = Mutex()
    /**
     * Built on first access, so every step shares one repository holding the preferences, the
     * database, the file manager and the HTTP client.
     */
    private val repo by lazy {
        val appPref =  AppPreferences(applicationContext)

        // A single-thread executor runs the database work handed to this dispatcher one task at a
        // time.
        val dbDispatcher =
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        val db = DBManagerImpl(app, dbDispatcher)

        val fm = FileManager(app.applicationContext, app.filesDir)
        // Host and timeout are passed as lambdas rather than values, so the interceptors read the
        // preferences again whenever they invoke them.
        val hostProvider = { appPref.serverUrl }
        val hostInterceptor = HostSelectionInterceptor(hostProvider)
        val timeoutProvider = { appPref.serverTimeout }
        val timeoutInterceptor = TimeoutInterceptor(timeoutProvider)


        SyncRepository(app, db, fm, appPref,
                appClient = AppClient(hostInterceptor, timeoutInterceptor))
    }

    /* Progress data */
    private val progress = mutableListOf<UploadProgressItem>()

    /* The entry point in the worker, the actual work is performed in the doWork method */
    override suspend fun doWork(): Result =
        withContext(Dispatchers.Default) {
            // Start time for the duration stored in the summary.
            val startTime = System.currentTimeMillis()
            // The channel has to exist before the foreground notification is posted on Android 8
            // and later.
            applicationContext.createNotificationChannel()

            /* Create and activate a foreground service to be able to run */
            setForeground(applicationContext.createForegroundInfo(
                    repo.getString("Λήψη δεδομένων...")))

            try {
                // Expected form is "entity:id:name|entity:id:name". Each piece needs at least
                // three colon-separated parts; a shorter one throws an index error, which the
                // outer catch turns into a failed result. For "order:12:A|visit::B", only the
                // first entry is kept, because the second has a blank id.
                val sendEntitiesString = inputData.getString(KEY_SEND_ENTITIES)
                        ?: throw Throwable(repo.getString("Δεν υπάρχουν δεδομένα προς αποστολή")+ "(1)")
                val sendEntitiesData = sendEntitiesString.split('|').map {
                    val token = it.split(':')
                    UploadEntityData(token[0], token[1], token[2])
                }.filter { it.entity.isNotBlank() && it.id.isNotBlank() }

                if (sendEntitiesData.isEmpty()){
                    throw Throwable(repo.getString("Δεν υπάρχουν δεδομένα προς αποστολή")+ "(2)")
                }

                // Seeds a progress row for each entry, because updateProgress ignores keys it
                // cannot find.
                updateProgressItems(sendEntitiesData)

                /* Load the upload settings */
                updateProgress(INIT, LOAD_SETTINGS, SyncStatus.WORKING)
                // A failed load is rethrown here and ends the whole job through the outer catch.
                val uploadInfo = repo.loadUploadInfo().getOrThrow

                updateProgress(INIT, LOAD_SETTINGS, SyncStatus.FINISHED)
                /**
                 * Create results list, it will contain an entry for each
                 * uploaded entity with the success or error result.
                 */
                val resultItems = mutableListOf<SyncSummaryItem>()

                /**
                 * Now that we have all information necessary, we can start uploading the data.
                 */
                uploadInfo.forEach { uploadInstruction ->

                    val sendEntities = sendEntitiesData
                            .filter { it.entity == uploadInstruction.entity }

                    // Entries are visited in instruction order. An entity with no instruction is
                    // never sent and gets no summary item.
                    sendEntities.forEach { eData ->
                        updateProgress(eData.entity, eData.id, SyncStatus.STARTED)

                        // A per-entry try lets one failure record a false summary item and an
                        // ERROR status while the remaining entries continue.
                        try {
                            val galaxyData = repo.buildGalaxyData(eData.entity, eData.id, uploadInstruction).getOrThrow

                            updateProgress(eData.entity, eData.id, SyncStatus.WORKING)
                            repo.sendEntity(eData.entity, galaxyData).getOrThrow

                            // Success queries run only after sendEntity has succeeded, and they
                            // get the entry's id.
                            repo.runSuccessQueries(uploadInstruction.onSuccessQueries, eData.id)

                            updateProgress(eData.entity, eData.id, SyncStatus.FINISHED)

                            resultItems.add(SyncSummaryItem(null,
                                    eData.entity,
                                    eData.name,
                                    true,
                                    1))
                        } catch (ex: Throwable) {
                            resultItems.add(SyncSummaryItem(null,
                                    eData.entity,
                                    eData.name,
                                    false,
                                    1))
                            updateProgress(eData.entity, eData.id, SyncStatus.ERROR, ex)
                        }

                    }

                }

                /* Upload completed */
                val summary = SyncSummary(time = System.currentTimeMillis() - startTime,
                        upload = true, items = resultItems,
                        duplicates = emptyList())

                // The job succeeds even when some entries failed; the per-entry outcome is carried
                // in the summary items.
                SyncCommunications.uploadCompleted(summary)
                Result.success()
            } catch (ex: Throwable) {
                // Reached for missing or empty input, bad entry format or a settings load failure;
                // listeners get the exception itself.
                SyncCommunications.uploadFailed(ex)
                Result.failure()
            }
        }

    /* Notifications */
    private fun Context.createNotificationChannel() {
        // Notification channels exist only from API 26; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tryIgnored {
                val channelId = getString(R.string.sync_channel_id)
                val channelName = getString(R.string.sync_channel_name)
                val channel = NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_LOW).apply {
                    // On a secure lock screen, private visibility hides the notification's
                    // content.
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    private fun Context.createForegroundInfo(content: String,
                                             isError: Boolean = false,
                                             progress: Int = 0):
            ForegroundInfo = with(this) {
        val channelId = getString(R.string.sync_channel_id)
        val notificationIntent = Intent(this, SyncActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent that is reused across
        // updates, and FLAG_IMMUTABLE stops its holder from changing it.
        val pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, channelId)
                .setContentTitle(repo.getString("Galaxy Mobile SFA συγχρονισμός"))
                .setContentText(content)
                .setSmallIcon(if (isError) { R.drawable.ic_error } else { R.drawable.ic_sync })
                .setOngoing(true)
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .build()

        ForegroundInfo(NOTIFICATION_ID, notification)
    }

    private fun Context.updateNotification(progress: List<UploadProgressItem>) {
        // The settings row is counted as a task like the entries.
        val totalTasks = progress.size
        val completedTasks = progress.count { it.status == SyncStatus.FINISHED }
        // Only FINISHED rows count. With 1 settings row and 3 entries, a finished settings row
        // plus one finished entry gives 2*100/4 = 50; ERROR rows never count, so a run with
        // failures stays below 100.
        val percent = ((if (totalTasks > 0) {
            completedTasks * 100 / totalTasks
        } else {
            0
        }).coerceIn(0, 100))

        // When such a row exists, the text shows it as entity:name; otherwise the generic sending
        // text is shown.
        val activeTask = progress.firstOrNull { it.status.withIn(SyncStatus.WORKING, SyncStatus.ERROR) }

        val contentText = StringBuilder().apply {
            if (activeTask == null) {
                append(repo.getString("Αποστολή δεδομένων..."))
            } else {
                append("${activeTask.entity}:${activeTask.name}")
            }
        }.toString()

        // The error icon appears only while the chosen row is in ERROR.
        val isError = activeTask?.status == SyncStatus.ERROR
        // The returned future is not awaited, so the notification update does not suspend the
        // caller.
        setForegroundAsync(createForegroundInfo(contentText, isError, percent))

    }


    /* Progress reporting */
    private data class UploadProgressItem(val entity: String,
                                          val id: String,
                                          val name: String,
                                          val status: SyncStatus,
                                          val error: Throwable?) {
        /**
         * Built from entity and id, not name; both updateProgressItems and updateProgress look
         * rows up by this form.
         */
        val key: String
            get() = "$entity:${id}"
    }

    suspend fun updateProgressItems(
        data: List<UploadEntityData> = emptyList()
    ) {
        // Rebuilds the list under the mutex. A row whose key already exists keeps its status and
        // gets NONE otherwise, and errors are reset to null.
        progressMutex.withLock {
            val newList = mutableListOf<UploadProgressItem>()

            val loadSettingsName = repo.getString("Φόρτωση ρυθμίσεων")
            newList.add(UploadProgressItem(INIT,
                    LOAD_SETTINGS,
                    loadSettingsName,
                    progress.firstOrNull {
                        it.key == "general:$LOAD_SETTINGS" } ?.status ?: SyncStatus.NONE,
                    null))

            data.forEach {
                newList.add(UploadProgressItem(it.entity,
                        it.id,
                        it.name,
                        progress.firstOrNull {
                            item-> item.key == "${it.entity}:${it.id}" } ?.status ?: SyncStatus.NONE,
                        null))
            }

            // Replaces the contents in place, so the same list object stays shared with later
            // calls.
            progress.run {
                clear()
                addAll(newList)
            }
        }
    }

    suspend fun updateProgress(entity: String,
                               key: String,
                               status: SyncStatus,
                               error: Throwable? = null) {
        progressMutex.withLock {

            // The key parameter is matched against the row's id part.
            val index = progress.indexOfFirst { item -> item.key == "$entity:${key}" }
            // The inline withLock lets this return leave updateProgress, so an unknown key
            // publishes nothing and leaves the notification as it is.
            if (index == -1) return // Ignore unknown entity:key

            val item = progress[index]
            // copy replaces the error as well, so a later status given without an error clears the
            // earlier one.
            progress[index] = item.copy(status = status, error = error)

            // Listeners get a mapped snapshot of UploadProgress values rather than the internal
            // list.
            val report = progress.map {
                UploadProgress(it.entity, it.id, it.name, it.status, it.error) }
            SyncCommunications.publishUploadProgress(report)
            // Redrawn inside the lock, so the notification matches the state just published.
            applicationContext.updateNotification(progress)
        }
    }

}
