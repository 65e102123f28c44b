/*
 * Runs a version download as a started service and reports its state both as a foreground
 * notification and as local broadcasts. Callers send START or STOP through the companion helpers,
 * and UI code registers a receiver and decodes each broadcast with interpret. The first command
 * lazily builds a worker wired to a repository with database, file, preference and HTTP
 * dependencies. sendState publishes each state by replacing the notification posted in started and
 * broadcasting an intent that carries the state. Coroutines run under a supervisor job that
 * onDestroy cancels.
 */
package gr.dorbeno.sfa.service.version

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.login.LoginActivity
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.api.HostSelectionInterceptor
import gr.dorbeno.sfa.data.api.TimeoutInterceptor
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.VersionServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Foreground service that downloads a new application version.
 */
class DownloadVersionService: CoreService<DownloadVersionState>() {
    /**
     * A supervisor job keeps one failed child coroutine from cancelling its siblings; onDestroy
     * cancels it to stop all work started in this scope.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job
    /**
     * Built on the first start or stop command, not when the service is created.
     */
    private val worker by lazy { buildWorker() }
    private val broadcastManager by lazy { LocalBroadcastManager.getInstance(application) }

    companion object {
        const val TAG = "VERSION_SERVICE"

        /**
         * startForeground and every state update use this id, so each update replaces the same
         * notification instead of adding a new one.
         */
        private const val FOREGROUND_ID = 1582
        private const val START = "VERSION_SERVICE_START"
        private const val STOP = "VERSION_SERVICE_STOP"
        private const val COMMUNICATION_INTENT = "VERSION_SERVICE_INTENT"
        private const val STATE =  "VERSION_SERVICE_STATE"

        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, DownloadVersionService::class.java).also {
                it.action = START
            })
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, DownloadVersionService::class.java).also {
                it.action = STOP
            })
        }

        fun registerForUpdates(ctx: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(ctx).registerReceiver(
                receiver,
                IntentFilter(COMMUNICATION_INTENT)
            )
        }

        fun unregister(ctx: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
        }

        /**
         * Returns null for any intent not sent by sendState, and also when the intent carries no
         * state extra.
         */
        fun interpret(intent: Intent): DownloadVersionState? {
            return if (intent.action == COMMUNICATION_INTENT) {
                intent.getParcelableExtra(STATE)
            } else {
                null
            }
        }
    }

    /**
     * Unknown or null actions are ignored. START_REDELIVER_INTENT asks the system to restart the
     * service and resend the last intent if the process is killed before the service stops itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START -> {
                worker.startDownload()
            }
            STOP -> {
                worker.cancelDownload()
            }
        }
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun started() {
        startForeground(FOREGROUND_ID, serviceNotification(
            DownloadVersionState.NotStarted
        ))
    }

    /**
     * The notification is posted before the broadcast. The return value is sendBroadcast's result,
     * which is true only when at least one registered receiver matched.
     */
    override fun sendState(state: DownloadVersionState): Boolean {
        return Intent().apply {
            action = COMMUNICATION_INTENT
            putExtra(STATE, state)
        }.also {
            notificationManager.notify(FOREGROUND_ID, serviceNotification(state))
        }.let { broadcastManager.sendBroadcast(it) }
    }

    override fun finished() {
        // Removes the notification (true) and then stops the service, which leads to onDestroy and
        // cancellation of the job.
        stopForeground(true)
        stopSelf()
    }

    private fun buildWorker(): DownloadVersionWorker {
        // The single-thread executor gives the database manager a dispatcher that runs the work
        // sent to it one task at a time.
        val executor = Executors.newSingleThreadExecutor()
        val dispatcher = executor.asCoroutineDispatcher()

        val prefs = AppPreferences(applicationContext)

        // The interceptors receive lambdas rather than fixed values, so prefs is read each time
        // they invoke them.
        val hostSelectionInterceptor = HostSelectionInterceptor { prefs.serverUrl }
        val timeoutInterceptor = TimeoutInterceptor { prefs.serverTimeout }

        val manager = DBManagerImpl(application, dispatcher)
        // Two managers keep permanent files in filesDir and temporary files in cacheDir.
        val fileManager = FileManager(applicationContext, applicationContext.filesDir)
        val tempManager = FileManager(applicationContext, applicationContext.cacheDir)
        val client = AppClient(hostSelectionInterceptor, timeoutInterceptor)

        val repository = VersionServiceRepository(
            application,
            manager,
            fileManager,
            tempManager,
            prefs,
            client
        )

        return DownloadVersionWorker(this, repository)
    }

    private fun serviceNotification(state: DownloadVersionState): Notification {
        return buildNotification(
            name = getString(R.string.version_channel_name),
            channel = getString(R.string.version_channel_id),
            icon = R.drawable.ic_file_download,
            intent = Intent(applicationContext, LoginActivity::class.java).also {
                // Tapping the notification opens LoginActivity in a fresh task and clears any
                // existing one.
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            },
            title = Localization.translate("Ενημέρωση έκδοσης"),
            content = state.description,
            progress = state.progress
        )
    }
}
