/*
 * Runs a document cancellation as an Android foreground service. Callers use start, which sends a
 * START intent carrying the document id and the justification. onStartCommand passes these to a
 * DocumentCancellationWorker, which is built lazily and wired to a repository over the database,
 * files, preferences and an HTTP client. Progress comes back through the CoreService overrides:
 * started shows the foreground notification, sendState refreshes it and broadcasts the state
 * locally, and finished removes it and stops the service. UI code receives states by registering
 * with registerForUpdates and decoding each intent with interpret.
 */
package gr.dorbeno.sfa.service.documents.cancel

import android.app.Notification
import android.app.Service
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
import gr.dorbeno.sfa.data.repos.DocumentCancellationRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService

import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

class DocumentCancellationService : CoreService<DocumentCancellationState>() {

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope,
     * and cancelling it in onDestroy ends every coroutine started in this scope.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job

    /**
     * The worker is built on first use, so the database, network client and repository are created
     * only once a START or STOP intent arrives.
     */
    private val worker by lazy { buildWorker() }
    private val broadcastManager by lazy { LocalBroadcastManager.getInstance(application) }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Missing extras become empty strings rather than null. START_REDELIVER_INTENT asks the system
     * to restart the service and deliver the last intent again if it kills the process before the
     * start finishes.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START -> {
                val documentId = intent.extras?.getString(DOCUMENT_ID) ?: ""
                val justification = intent.extras?.getString(JUSTIFICATION) ?: ""
                worker.startCancellation(documentId, justification)
            }
            STOP -> {
                worker.cancelJob()
            }
        }
        return Service.START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun started() {
        startForeground(
            FOREGROUND_ID,
            serviceNotification(DocumentCancellationState.Initializing)
        )
    }

    /**
     * Updates the foreground notification under the same id, so it replaces the old one rather
     * than adding another, then broadcasts the state within the app. The result is true only if
     * some registered receiver matched.
     */
    override fun sendState(state: DocumentCancellationState): Boolean {
        val newIntent = Intent().apply {
            action = COMMUNICATION_INTENT
            putExtra(STATE, state)
        }
        notificationManager.notify(FOREGROUND_ID, serviceNotification(state))
        return broadcastManager.sendBroadcast(newIntent)
    }

    /**
     * Removes the notification before calling stopSelf; stopping leads to onDestroy, which cancels
     * the coroutine job.
     */
    override fun finished() {
        stopForeground(true)
        stopSelf()
    }

    /**
     * The database manager gets its own single-thread dispatcher, so its work runs one task at a
     * time on that thread. The server URL and timeout are passed as lambdas, so they are read from
     * preferences whenever the lambdas are invoked rather than fixed here.
     */
    private fun buildWorker(): DocumentCancellationWorker {
        val executor = Executors.newSingleThreadExecutor()
        val dispatcher = executor.asCoroutineDispatcher()
        val prefs = AppPreferences(applicationContext)
        val hostInterceptor = HostSelectionInterceptor { prefs.serverUrl }
        val timeoutInterceptor = TimeoutInterceptor { prefs.serverTimeout }
        val dbManager = DBManagerImpl(application, dispatcher)
        val dirFile = applicationContext.filesDir
        val fileManager = FileManager(applicationContext, dirFile)
        val client = AppClient(hostInterceptor, timeoutInterceptor)
        val repo = DocumentCancellationRepository(
            application,
            dbManager,
            fileManager,
            prefs,
            client
        )
        return DocumentCancellationWorker(this, repo)
    }

    private fun serviceNotification(state: DocumentCancellationState): Notification {
        // Only the early stages carry a progress value
        val progress: Int? = when (state) {
            DocumentCancellationState.Initializing,
            DocumentCancellationState.BuildCancellingDocument -> 10
            is DocumentCancellationState.Finished.Failed,
            DocumentCancellationState.Finished.Successfully -> null
            is DocumentCancellationState.NoConnection -> null
            else -> null
        }
        val channelName = getString(R.string.customization_channel_name)
        val channelId = getString(R.string.customization_channel_id)
        // Together the two flags start the login screen in a new task and clear any existing task
        // it belongs to.
        val nextIntent = Intent(applicationContext, LoginActivity::class.java).apply {
            flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        return buildNotification(
            channelName,
            channelId,
            R.drawable.ic_file_upload,
            nextIntent,
            Localization.translate("Ακύρωση παραστατικού"),
            state.description,
            progress
        )
    }

    companion object {

        @JvmStatic
        fun start(ctx: Context, documentId: String, justification: String) {
            Intent(ctx, DocumentCancellationService::class.java)
                .apply {
                    action = START
                    putExtra(DOCUMENT_ID, documentId)
                    putExtra(JUSTIFICATION, justification)
                }
                .also { ctx.startService(it) }
        }

        @JvmStatic
        fun stop(ctx: Context) {
            Intent(ctx, DocumentCancellationService::class.java)
                .apply {
                    action =
                        STOP
                }
                .also { ctx.stopService(it) }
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
         * Returns null for intents with any other action, so receivers can pass every intent they
         * get through it.
         */
        fun interpret(intent: Intent): DocumentCancellationState? =
            if (intent.action == COMMUNICATION_INTENT)
                intent.getParcelableExtra(STATE)
            else null

        private const val START = "DOC_CANCELLATION_SERVICE_START"
        private const val STOP = "DOC_CANCELLATION_SERVICE_STOP"

        private const val DOCUMENT_ID = "DOC_CANCELLATION_SERVICE_DOC_ID"
        private const val JUSTIFICATION = "DOC_CANCELLATION_SERVICE_JUSTIFICATION"
        private const val COMMUNICATION_INTENT = "DOC_CANCELLATION_SERVICE_INTENT"
        private const val STATE = "DOC_CANCELLATION_SERVICE_STATE"

        /**
         * Shared by startForeground and notify, so each state update replaces the single service
         * notification.
         */
        private const val FOREGROUND_ID = 8123
        const val TAG = "DOC_CANCELLATION_SERVICE"
    }
}
