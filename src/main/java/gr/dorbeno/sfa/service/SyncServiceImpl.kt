/*
 * Runs a sync as a foreground Android service that screens bind to through SyncServiceBinder.
 * startSync shows the notification, creates a single-thread dispatcher and builds a
 * SyncServiceWorker from the repository, database, file and HTTP pieces. The worker calls
 * finishedWork when it is done, which clears the state and stops the service. The registered
 * SyncClient is kept here and handed to whichever worker exists, so register and unregister may
 * come before or after startSync.
 */
package gr.dorbeno.sfa.service

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.api.HostSelectionInterceptor
import gr.dorbeno.sfa.data.api.TimeoutInterceptor
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.ServiceRepository
import gr.dorbeno.sfa.data.repos.ServiceRepositoryImpl
import gr.dorbeno.sfa.main.activities.MainActivity
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.tryIgnored
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.Interceptor

class SyncServiceImpl : Service(), SyncService {

    private val binder = SyncServiceBinder()

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()

        LogCat.log { "onDestroy" }

        // The client hears of the failure only when there is no worker, or when cancelWork yields
        // null.
        worker?.cancelWork("Service destroyed")
            ?: client?.syncFinished(false)

        tryIgnored { dispatcher?.close() }
    }

    private var worker: SyncServiceWorker? = null
    private var client: SyncClient? = null
    private var dispatcher: ExecutorCoroutineDispatcher? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogCat.log { "got start command ${intent?.action} with flags: $flags and startId $startId" }
        try {
            when (intent?.action) {
                // The intent built by getStopIntent lands here; every other action is ignored.
                STOP -> cancelSync()
            }
        } catch (e: Throwable) {
            client?.showError("error during initialization")
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the when above ignores.
        return START_STICKY
    }

    override fun isWorking(): Boolean = worker != null

    override fun register(client: SyncClient) {
        this.client = client
        worker?.setClient(client)
    }

    override fun unregister() {
        client = null
        worker?.setClient(null)
    }

    override fun startSync() {
        // Guards against a second worker while one runs; isWorking reads the same field.
        if (worker != null) return

        // Enters the foreground before any work starts.
        showNotification()
        // A fresh single-thread dispatcher for each sync, handed to the database manager;
        // finishedWork closes it.
        dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        worker = buildWorker(application, dispatcher!!).also { w ->
            w.setClient(client)
        }
        worker?.startWork()
    }

    override fun retrySync(id: UUID) {
        worker?.retryJob(id)
    }

    override fun cancelSync() {
        worker?.cancelWork(getString(R.string.operation_canceled))
            ?: run {
                client?.syncFinished(false)
                // With no worker to call back, the service cleans up and stops itself here.
                finishedWork()
            }
    }

    /**
     * Passed to the worker as its completion callback. Resetting worker makes isWorking false, so
     * the next startSync builds a new worker and dispatcher.
     */
    private fun finishedWork() {
        worker = null
        tryIgnored { dispatcher?.close() }
        dispatcher = null
        stopForeground(true)
        stopSelf()
    }

    private fun buildWorker(app: Application, dbDispatcher: CoroutineDispatcher): SyncServiceWorker {
        val dbManager =
            DBManagerImpl(app, dbDispatcher)
        val fileManager = FileManager(app.applicationContext, app.filesDir)
        val prefs = AppPreferences(app.applicationContext)
        // the server url is read from the preferences on every request
        val interceptor: Interceptor = HostSelectionInterceptor { prefs.serverUrl }
        // The timeout, like the host, is given as a lambda over prefs rather than a fixed value.
        val timeoutInterceptor: Interceptor = TimeoutInterceptor { prefs.serverTimeout }
        val appClient = AppClient(interceptor, timeoutInterceptor)
        val serviceRepository: ServiceRepository =
            ServiceRepositoryImpl(app, dbManager, fileManager, prefs, appClient, AppDispatchers, DB_NAME)
        return SyncServiceWorker(app, serviceRepository, ::finishedWork, AppDispatchers)
    }

    /**
     * Returned from onBind, so in-process callers reach the service's SyncService methods
     * directly.
     */
    inner class SyncServiceBinder : Binder() {
        val service: SyncService get() = this@SyncServiceImpl
    }

    companion object {
        const val TAG = "sync_service"
        private const val DB_NAME = "temp.db"
        private const val STOP = "sync_service_STOP"

        fun getIntent(context: Context): Intent = Intent(context, SyncServiceImpl::class.java)

        fun getLaunchIntent(context: Context): Intent = Intent(context, MainActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )

        fun getStopIntent(context: Context): Intent = Intent(context, SyncServiceImpl::class.java).setAction(STOP)
    }
}
