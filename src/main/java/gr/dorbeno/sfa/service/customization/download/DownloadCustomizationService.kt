/*
 * Runs a started, unbound service that downloads customizations through a
 * DownloadCustomizationWorker, driven by START and STOP action intents from the companion helpers.
 * The worker is built lazily and is handed this service, with its own single-thread dispatcher and
 * its own client, database, file managers and repository. sendState refreshes the foreground
 * notification and broadcasts the state locally. Receivers subscribe with registerForUpdates and
 * decode each broadcast with interpret. started puts the service in the foreground under
 * FOREGROUND_ID, and finished removes that notification and stops the service.
 */
package gr.dorbeno.sfa.service.customization.download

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
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.TimeoutInterceptor
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.repos.DownloadServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

class DownloadCustomizationService : CoreService<DownloadCustomizationState>() {

    private val job = SupervisorJob()
    /**
     * With a SupervisorJob, one failing child coroutine does not cancel its siblings, and
     * cancelling job in onDestroy cancels them all.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job

    /**
     * Built on the first START or STOP intent, not when the service is created.
     */
    private val worker: DownloadCustomizationWorker by lazy { buildWorker() }
    private val broadcastManager: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(application) }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Handles an [Intent] sent to the service, by diverting incoming intents with ACTION to the
     * appropriate [worker] function.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action dispatches nothing but still returns the redelivery
        // mode.
        when (intent?.action) {
            // forcedDownload is the companion value that start set just before sending this
            // intent.
            START -> worker.startDownload(forcedDownload)
            STOP -> worker.cancelDownload()
        }
        // If the process is killed, Android restarts the service and redelivers the last intent.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun started() {
        // Uses the same id that sendState notifies with, so later state notifications replace this
        // one.
        startForeground(FOREGROUND_ID, serviceNotification(DownloadCustomizationState.NotStarted))
    }

    override fun sendState(state: DownloadCustomizationState): Boolean {
        val intent: Intent = Intent().apply {
            action = COMMUNICATION_INTENT
            putExtra(STATE, state)
        }
        notificationManager.notify(FOREGROUND_ID, serviceNotification(state))
        // LocalBroadcastManager returns true only if at least one registered receiver matched
        // COMMUNICATION_INTENT.
        return broadcastManager.sendBroadcast(intent)
    }

    override fun finished() {
        // Passing true also removes the foreground notification.
        stopForeground(true)
        stopSelf()
    }

    private fun buildWorker(): DownloadCustomizationWorker {
        // A single thread serializes the database work handed to DBManagerImpl.
        val executor = Executors.newSingleThreadExecutor()
        val dispatcher = executor.asCoroutineDispatcher()

        val prefs = AppPreferences(applicationContext)
        // Each lambda reads the preference when the interceptor invokes it, so later changes to
        // the URL or timeout are seen without rebuilding the client.
        val host = HostSelectionInterceptor { prefs.serverUrl }
        val timeout = TimeoutInterceptor { prefs.serverTimeout }
        val client: IClient = AppClient(host, timeout)

        val dbManager: DBManager = DBManagerImpl(application, dispatcher)
        // Two FileManagers are created, one for the persistent files directory and one for the
        // cache directory.
        val fileManager: FileManager = FileManager(applicationContext, applicationContext.filesDir)
        val cacheManager = FileManager(applicationContext, applicationContext.cacheDir)

        val repo = DownloadServiceRepository(application, dbManager, fileManager, cacheManager, prefs, client)

        return DownloadCustomizationWorker(this, repo)
    }

    private fun serviceNotification(state: DownloadCustomizationState): Notification {
        return buildNotification(
            getString(R.string.customization_channel_name), getString(R.string.customization_channel_id),
            R.drawable.ic_file_download,
            Intent(applicationContext, LoginActivity::class.java).apply {
                // Tapping the notification clears the existing task and starts LoginActivity as
                // its new root.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            },
            Localization.translate("Προσαρμογές"),
            Localization.translate(state.description.orEmpty()),
            state.progress
        )
    }

    companion object {
        const val TAG = "DOWNLOAD_SERVICE"
        /**
         * Kept on the companion and shared by all starts, so the most recent start call decides
         * the value the worker receives.
         */
        private var forcedDownload = false
        private const val FOREGROUND_ID = 182
        private const val COMMUNICATION_INTENT = "DOWNLOAD_SERVICE_INTENT"
        private const val START = "DOWNLOAD_SERVICE_START"
        private const val STOP = "DOWNLOAD_SERVICE_STOP"
        private const val STATE = "DOWNLOAD_SERVICE_STATE"

        fun start(ctx: Context, forced: Boolean = false) {
            forcedDownload = forced
            Intent(ctx, DownloadCustomizationService::class.java).apply {
                action = START
                ctx.startService(this)
            }
        }

        fun stop(ctx: Context) {
            Intent(ctx, DownloadCustomizationService::class.java).apply {
                action = STOP
                // stopService ends the service, which triggers onDestroy and cancels job.
                ctx.stopService(this)
            }
        }

        fun registerForUpdates(ctx: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, IntentFilter(COMMUNICATION_INTENT))
        }

        fun unregister(ctx: Context, receiver: BroadcastReceiver) {
            // Removes the receiver from every filter it was registered with.
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
        }

        fun interpret(intent: Intent): DownloadCustomizationState? {
            // Broadcasts with any other action yield null, so receivers can safely pass all
            // intents here.
            return if (intent.action == COMMUNICATION_INTENT) {
                intent.getParcelableExtra(STATE)
            } else {
                null
            }
        }
    }
}
