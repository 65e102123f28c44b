/*
 * Bound Android service that runs at most one sync worker at a time, on a single-thread dispatcher
 * it creates per sync for database access. Callers bind, read the service from SyncServiceBinder,
 * register a SyncClient and call startSync. The worker gets finishedWork as its completion
 * callback, which clears the worker, closes the dispatcher and stops the service. The worker and
 * dispatcher fields are the shared state: a non-null worker means a sync is in progress.
 * Cancelling, by cancelSync or a STOP intent, goes through the worker when one exists; otherwise
 * it reports failure and tears down directly.
 */
package gr.dorbeno.sfa.service.sync_old

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.api.HostSelectionInterceptor
import gr.dorbeno.sfa.data.api.TimeoutInterceptor
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.SyncServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.tryIgnored
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class SyncServiceImpl : Service(), SyncService {

    private var worker: SyncServiceWorker? = null
    private var client: SyncClient? = null
    private var dispatcher: ExecutorCoroutineDispatcher? = null

    private val binder = SyncServiceBinder()

    /**
     * Stays true from startSync until finishedWork clears the worker.
     */
    override fun isWorking(): Boolean = null != worker

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogCat.log { "got start command ${intent?.action} with flags: $flags and startId $startId" }

        try {
            // Only a STOP intent, as built by getStopIntent, triggers cancellation; any other
            // start command just keeps the service running.
            if (intent?.action == STOP) {
                cancelSync()
            }
        } catch (err: Throwable) {
            client?.showError("error during initialization")
        }
        // START_STICKY lets the system recreate the service after it is killed; a recreated
        // instance has no worker until startSync is called again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        LogCat.log { "onDestroy" }
        // When worker is null, or cancelWork yields null, the registered client is told the sync
        // did not succeed.
        worker?.cancelWork("Service destroyed") ?: client?.syncFinished(false)
        tryIgnored { dispatcher?.close() }
    }

    override fun register(client: SyncClient) {
        this.client = client
        // Forwarding lets a running worker report to the newest client; a client registered before
        // startSync reaches the worker through buildWorker's apply block.
        worker?.setClient(client)
    }

    override fun unregister() {
        this.client = null
        worker?.setClient(null)
    }

    override fun retrySync(id: UUID) {
        worker?.retryJob(id)
    }

    override fun startSync() {
        // A second startSync while a worker exists is ignored, so only one worker and one
        // dispatcher ever exist at once.
        if (null != worker) {
            return
        }

        showNotification()
        // A single thread serialises all database work; the dispatcher is closed in finishedWork
        // or onDestroy.
        dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        worker = buildWorker(application, dispatcher!!).apply {
            setClient(client)
        }
        worker?.startWork()
    }

    override fun cancelSync() {
        worker?.cancelWork(Localization.translate("Η διαδικασία ακυρώθηκε"))
                ?: run {
                    client?.syncFinished(false)
                    finishedWork()
                }
    }

    /**
     * Resets the state so that a later startSync can build a new worker.
     */
    private fun finishedWork() {
        worker = null

        // tryIgnored swallows close errors so that stopForeground and stopSelf still run.
        tryIgnored { dispatcher?.close() }
        dispatcher = null

        stopForeground(true)
        stopSelf()
    }

    /**
     * Builds a fresh dependency chain for each sync, with the database manager bound to the given
     * dispatcher.
     */
    private fun buildWorker(
            app: Application,
            dbDispatcher: CoroutineDispatcher
    ): SyncServiceWorker {
        val db = DBManagerImpl(app, dbDispatcher)
        val fileManager = FileManager(app.applicationContext, app.filesDir)
        val preferences = AppPreferences(app.applicationContext)

        // The interceptors get lambdas rather than values, so they read the server URL and timeout
        // from preferences each time they invoke them.
        val hostSelectionInterceptor = HostSelectionInterceptor { preferences.serverUrl }
        val timeoutInterceptor = TimeoutInterceptor { preferences.serverTimeout }
        val client = AppClient(hostSelectionInterceptor, timeoutInterceptor)

        val repository = SyncServiceRepository(app, db, fileManager, preferences, client, DB_NAME)

        return SyncServiceWorker(
                app,
                repository,
                this::finishedWork
        )
    }

    inner class SyncServiceBinder : Binder() {
        val service: SyncService get() = this@SyncServiceImpl
    }

    companion object {
        const val TAG = "sync_service"

        private const val STOP = "${TAG}_STOP"
        private const val DB_NAME = "temp.db"

        fun getIntent(context: Context) = Intent(context, SyncServiceImpl::class.java)

        /**
         * Opens MainActivity in a new task and clears any existing task, so tapping the
         * notification gives a fresh activity stack.
         */
        fun getLaunchIntent(context: Context) =
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }

        fun getStopIntent(context: Context) =
                Intent(context, SyncServiceImpl::class.java).apply { action = STOP }
    }
}
