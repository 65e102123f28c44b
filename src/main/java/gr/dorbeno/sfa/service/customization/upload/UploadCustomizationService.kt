package gr.dorbeno.sfa.service.customization.upload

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
import gr.dorbeno.sfa.data.repos.UploadServiceRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService

import java.util.concurrent.Executors

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Service for building and uploading the customization data to the server.
 */
internal class UploadCustomizationService : CoreService<UploadCustomizationState>() {

    companion object {
        /**
         * The tag of the log
         */
        const val TAG = "UPLOAD_SERVICE"

        /**
         * The action of the broadcast intent used to send the states to the UI
         */
        private const val COMMUNICATION_INTENT = "UPLOAD_SERVICE_INTENT"

        /**
         * The start action of the intent
         */
        private const val START = "UPLOAD_SERVICE_START"

        /**
         * The stop action of the intent
         */
        private const val STOP = "UPLOAD_SERVICE_STOP"

        /**
         * The operation state that should be set to the activity
         */
        private const val STATE = "UPLOAD_SERVICE_STATE"

        /**
         * Service's foreground notification ID
         */
        private const val FOREGROUND_ID = 193

        /**
         * Builds and uploads the data
         *
         * @param ctx the startup context
         */
        @JvmStatic
        fun start(ctx: Context) {
            val intent = Intent(ctx, UploadCustomizationService::class.java)
            intent.action = START
            ctx.startService(intent)
        }

        /**
         * Stops the operation
         *
         * @param ctx the startup context
         */
        @JvmStatic
        fun stop(ctx: Context) {
            val intent = Intent(ctx, UploadCustomizationService::class.java)
            intent.action = STOP
            ctx.stopService(intent)
        }

        /**
         * Registers a broadcast receiver for receiving updates from the service
         *
         * @param ctx The context
         * @param receiver The broadcast receiver
         */
        fun registerForUpdates(ctx: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(ctx)
                .registerReceiver(receiver, IntentFilter(COMMUNICATION_INTENT))
        }

        /**
         * Unregisters a broadcast receiver for not receiving updates from the service
         *
         * @param ctx The context
         * @param receiver The broadcast receiver
         */
        fun unregister(ctx: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
        }

        /**
         * Interprets the incoming intent and extracts the state that the service operation has.
         *
         * @param intent The intent to be interpreted.
         *
         * @return The [UploadCustomizationState] corresponding to the intent or null if the extra was not found
         */
        fun interpret(intent: Intent): UploadCustomizationState? {
            // Intents with any other action give null, like a missing extra.
            return if (intent.getAction() == COMMUNICATION_INTENT) {
                intent.getParcelableExtra(STATE)
            } else null
        }
    }

    /**
     * The SupervisorJob used for service -like behaviour (start, stop, binding etc)
     */
    private val job: CompletableJob = SupervisorJob()

    /**
     * Overriding coroutine context for starting the work onto the bg thread needed for the upload
     */
    override val coroutineContext = Dispatchers.Default + job

    /**
     * The worker responsible for the uploading. Lazy so that it is built on first use, once the service has its context
     */
    private val worker: UploadCustomizationWorker by lazy { buildWorker() }

    /**
     * The broadcast manager used for sending the [UploadCustomizationState]
     */
    private val broadcastManager: LocalBroadcastManager by lazy {
        // The application context is used so the manager is not tied to this service instance.
        LocalBroadcastManager.getInstance(this@UploadCustomizationService.application)
    }


    /**
     * Called by the system every time a client explicitly starts the service by calling
     * [Context.startService]. Starts the operation
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing, but the service is still left started.
        when (intent?.action) {
            // The first START builds the worker lazily, after the service has a context.
            START -> worker.startUpload()
            // STOP through onStartCommand only cancels the worker; the stop helper goes through
            // stopService, which does not deliver an intent here.
            STOP -> worker.cancelUpload()
        }
        // If the process is killed, the system restarts the service with the same intent, so START
        // or STOP is delivered again.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Cancel its job. It is very important!!!
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched in this service scope so no upload keeps running after
        // the service is gone.
        job.cancel()
    }

    /**
     * Override the [started] function to start the foreground service.
     */
    override fun started() {
        // The notification shares FOREGROUND_ID with the state notifications, so each later state
        // replaces it instead of adding a new one.
        startForeground(FOREGROUND_ID, serviceNotification(UploadCustomizationState.NotStarted))
    }

    /**
     * Overrides the [sendState] function to send the states to the Activity.
     */
    override fun sendState(state: UploadCustomizationState): Boolean {
        val intent = Intent()
        intent.action = COMMUNICATION_INTENT
        intent.putExtra(STATE, state)
        val notification = serviceNotification(state)
        // The notification is updated even when no receiver is registered; the return value
        // reflects only the broadcast.
        notificationManager.notify(FOREGROUND_ID, notification)

        // Returns false when no local receiver matched COMMUNICATION_INTENT.
        return broadcastManager.sendBroadcast(intent)
    }

    /**
     * Override the [finished] function to stop the foreground service.
     */
    override fun finished() {
        // Removes the notification together with the foreground status, so the final state is not
        // left on screen.
        stopForeground(true)
        // Stops the service whatever the outcome, which leads to onDestroy cancelling the job.
        stopSelf()
    }

    /**
     * Constructs the [UploadCustomizationWorker] for this service.
     *
     * @return The constructed [UploadCustomizationWorker]
     */
    private fun buildWorker(): UploadCustomizationWorker {
        // Creating the needed dependencies for the worker.
        // This is basically poor's men DI
        val coreDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        // Server URL and timeout are read through lambdas, so the interceptors pick up preference
        // changes made after the worker is built.
        val prefs = AppPreferences(applicationContext)
        val hostSelectionInterceptor = HostSelectionInterceptor { prefs.serverUrl }
        val timeoutInterceptor = TimeoutInterceptor { prefs.serverTimeout }


        return UploadCustomizationWorker(
            this,
            UploadServiceRepository(
                application,
                DBManagerImpl(application, coreDispatcher),
                FileManager(applicationContext, applicationContext.getFilesDir()),
                FileManager(applicationContext, applicationContext.getCacheDir()),
                prefs,
                AppClient(hostSelectionInterceptor, timeoutInterceptor)
            )
        )
    }

    /**
     * Builds the service foreground notification
     *
     * @param state The current state of the operation
     *
     * @return The notification
     */
    private fun serviceNotification(state: UploadCustomizationState): Notification {
        // Building and uploading share one bar: building fills 0..50 and uploading 50..100, so 60%
        // building shows 30 and 60% uploading shows 80.
        val progress = when (state) {
            is UploadCustomizationState.BuildingConfigs -> {
                // The fraction is truncated before halving, so building at 99.9 shows 49.
                var prog = state.progress.toInt()
                prog /= 2
                prog
            }
            is UploadCustomizationState.Uploading -> {
                var prog = state.progress.toInt()
                prog /= 2
                50 + prog
            }
            else -> null
        }
        return buildNotification(
            name = getString(R.string.customization_channel_name),
            channel = getString(R.string.customization_channel_id),
            icon = R.drawable.ic_file_upload,
            intent = Intent(applicationContext, LoginActivity::class.java).apply {
                this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            },
            title = Localization.translate("Προσαρμογές"),
            content = state.description,
            progress = progress
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
