package gr.dorbeno.sfa.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Environment
import android.os.StrictMode

import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.login.LoginActivity
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.api.HostSelectionInterceptor
import gr.dorbeno.sfa.data.api.TimeoutInterceptor
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManagerImpl
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.main.SFAApplicationOnCreateClosure2
import gr.dorbeno.sfa.main.SFAApplicationOnCreateClosure4
import gr.dorbeno.sfa.main.SFAApplicationOnCreateHostInterceptorClosure
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommandFactory
import gr.dorbeno.sfa.utils.appparams.AppSettings
import gr.dorbeno.sfa.utils.files.DirectoryWatcher
import gr.dorbeno.sfa.utils.files.FileUtils
import gr.dorbeno.sfa.utils.log.LogCat

import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

import okhttp3.Interceptor

/**
 * Main entry point of the application. This should initialize all the data and
 * set up administration entities needed when starting the app.
 */
open class SFAApplication : MultiDexApplication(), DirectoryWatcher.OnFileChangedListener {
    /**
     * Google analytics tracker
     */
    private lateinit var mTracker: Tracker

    /**
     * Firebase analytics, created on first use
     */
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    /**
     * Populates all values from application
     * ====================================
     * 1) Setup {@link LogCat}, {@link SFA}<p>
     * 2) Create {@link AppPreferences} & {@link ISettings}<p>
     * 3) Creates file managers for the internal and the downloads directories: <p>
     * {@link AppPreferences} -> {@link AppVMFactory} for DI<p>
     * 4) Configure Crashlytics
     * 5) Load theme color from {@link AppTheme}<p>
     * 6) Set {@link FileUtils::is7InchTablet} according to config in xml.
     * 7) Register the FCM token listener and configure {@link StrictMode}
     *
     * @see android.app.Application#onCreate()
     */
    override fun onCreate() {
        super.onCreate()
        val appName: String = getString(R.string.app_name)

        //Enable or disable LogCat & File Logs
        LogCat.enable(false, false, appName)
        LogCat.log { "Starting application" }
        val pref = AppPreferences(this.applicationContext)
        initKeys(pref)
        // Settings must be assigned before anything below reads it (deviceId, theme, useAssets);
        // initKeys runs first so those defaults already exist.
        settings = AppSettings.setInstance(pref)
        SFA.setup(this, SFAApplicationOnCreateClosure2(Companion))
        val interceptor: Interceptor = HostSelectionInterceptor(SFAApplicationOnCreateHostInterceptorClosure(pref))
        val client = AppClient(interceptor, TimeoutInterceptor(SFAApplicationOnCreateTimeoutInterceptorClosure(pref)))
        val fMgrInternal = FileManager(this.applicationContext, this.applicationContext.filesDir)
        val fMgrExternal = FileManager(this.applicationContext, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        // One thread backs all database work, so DBManagerImpl calls are serialized rather than
        // run in parallel.
        val singleThread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val dbManager = DBManagerImpl(this, singleThread)
        val ctx = this.applicationContext
        var deviceId = settings.deviceId
        if (deviceId.isBlank()) {
            // Only looked up when no id is stored yet; once saved to prefs the same value is
            // reused on later starts. A null from the provider is stored as an empty string, so
            // the lookup repeats next launch.
            deviceId = android.provider.Settings.Secure.getString(ctx.contentResolver, "android_id") ?: ""
            pref.setDeviceId(deviceId)
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Reads pref.deviceId rather than the local variable so the key matches whatever the
        // preference now holds after the write above.
        FirebaseCrashlytics.getInstance().setCustomKey("device_id", pref.deviceId)
        val fMgrCache = FileManager(ctx, ctx.cacheDir)
        val btm = BTManager(this)
        VMFactory = AppVMFactory(this, dbManager, fMgrInternal, fMgrExternal, fMgrCache, pref, client, AppServiceInteractions(ctx), btm)
        dm = DataRepository(this, dbManager, fMgrInternal, pref, client, btm)
        updateTheme(AppTheme.fromValue(settings.theme))
        // Configuration files are read, and commands built and executed, through the data repository.
        FileUtils.init(dm)
        CommandFactory.init(dm)
        CommandExecutor.init(dm)
        ListItemCommandFactory.init(pref)
        // Runs off the main thread; onCreate returns before the copy finishes, so early database
        // access can race with it. The copy is skipped whenever the file already exists.
        GlobalScope.launch {
            val dbFile = this@SFAApplication.getDatabasePath("test.db")
            if (!dbFile.exists()) {
                dm.copyDatabase()
            }
        }
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener(SFAApplicationOnCreateClosure4(pref))
        // Violations are logged only and do not crash the app.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
    }

    /**
     * Initialize required SFA keys into app preferences when they are missing.
     */
    private fun initKeys(pref: AppPreferences) {
        // Each key is written only when absent, so values already saved by the user are never
        // overwritten on startup.
        if (pref.resolve(getString(R.string.KEY_OFFLINE_SAVE)) == null) {
            pref.setOfflineSave(false)
        }
        if (pref.resolve(getString(R.string.DISPLAY_ALL_MU_BALANCE)) == null) {
            // Writing back the getter's own value persists the default, so later resolve calls
            // find the key and this block is skipped.
            pref.displayAllMuBalance = pref.displayAllMuBalance
        }
        if (pref.resolve(getString(R.string.SEMANTIC_ITEM_MU)) == null) {
            pref.semanticItemMu = pref.semanticItemMu
        }
        if (pref.resolve(getString(R.string.PROPOSE_QUANTITY)) == null) {
            pref.proposeQuantity = pref.proposeQuantity
        }
        if (pref.resolve(getString(R.string.ORDER_BALANCE)) == null) {
            pref.orderBalance = pref.orderBalance
        }
    }

    /**
     * Gets the default [Tracker] for this application.
     * @return tracker
     */
    @get:Synchronized
    val defaultTracker: Tracker
        get() {
            // Built once on first access; the synchronized getter keeps two threads from each
            // creating a tracker.
            if (!this::mTracker.isInitialized) {
                val analytics = GoogleAnalytics.getInstance(this)
                // Hits are batched and sent every 30 seconds rather than on each event.
                analytics.setLocalDispatchPeriod(30)
                mTracker = analytics.newTracker(R.xml.ga_tracker)
                mTracker.enableAutoActivityTracking(true)
                mTracker.enableExceptionReporting(true)
                mTracker.enableAdvertisingIdCollection(true)
            }
            return mTracker
        }

    override fun onTerminate() {
        super.onTerminate()
        LogCat.log(SFAApplicationOnTerminateClosure)
    }

    companion object {
        /**
         * True if application is running inside a unit test.
         */
        @JvmStatic
        fun inUnitTests(): Boolean {
            // Build.BRAND is empty outside a real device or emulator, which is taken as a
            // unit-test run.
            return Build.BRAND.isNullOrBlank()
        }

        /**
         * Data repository
         */
        @JvmStatic
        lateinit var dm: DataRepository
            private set

        /**
         * Loaded Application Settings
         */
        @JvmStatic
        lateinit var settings: IPreferences
            private set

        /**
         * Style resource of the theme in use, -1 before the first [updateTheme]
         */
        @JvmStatic
        var currentTheme: Int = -1
            private set

        /**
         * Stores the chosen theme in the settings and applies its light or dark style and colors;
         * activities compare [currentTheme] on resume and recreate themselves when it changed.
         */
        @JvmStatic
        fun updateTheme(theme: AppTheme) {
            settings.theme = theme.value.toString()
            val style = if (theme.name.startsWith("Dark")) gr.dorbeno.sfa.ui.AppTheme.Theme.Dark else gr.dorbeno.sfa.ui.AppTheme.Theme.Light
            gr.dorbeno.sfa.ui.AppTheme.setTheme(SFA.context, style)
            currentTheme = gr.dorbeno.sfa.ui.AppTheme.currentTheme
        }

        /**
         * True if application is running inside an emulator rather than a real device.
         */
        @JvmStatic
        fun inEmulator(): Boolean {
            return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") ||
                    (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                    Build.PRODUCT == "google_sdk" || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
        }

        /**
         * Shared View Model Factory
         */
        @JvmStatic
        lateinit var VMFactory: AppVMFactory

        /**
         * Instant Application Start
         */
        var start: Long = 0

        /**
         * Starts a new intent for the application
         */
        @JvmStatic
        fun restartApp() {
            val i = Intent(SFA.context, LoginActivity::class.java)
            // NEW_TASK is required when starting from a non-activity context; CLEAR_TASK drops the
            // existing back stack so the login screen becomes the only activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            SFA.context.startActivity(i)
        }

        /**
         * Asynchronously Return Current Location
         * @param executor can be used to specify the threadPool in which the callback will run
         * @param callback (location != null, exception != null)
         */
        @JvmStatic
        @JvmOverloads
        fun getLocation(executor: Executor? = null, callback: (Location?, Exception?) -> ((Unit))) {
            // Both fine and coarse permission must be granted; if either is missing the callback
            // receives (null, null) at once without asking the user.
            if (ContextCompat.checkSelfPermission(SFA.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(SFA.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val api = FusedLocationProviderClient(SFA.context)
                // lastLocation returns a cached fix and does not request a new one, so the success
                // value may still be null when no fix is known.
                val provider = api.lastLocation
                // With an executor both listeners run on it; without one they run on the main
                // thread.
                if (executor != null) {
                    provider.addOnSuccessListener(executor, OnSuccessListener { location: Location? -> callback(location, null) }).addOnFailureListener(executor, OnFailureListener { e: Exception -> callback(null, e) })
                } else {
                    provider.addOnSuccessListener(OnSuccessListener { location: Location? -> callback(location, null) }).addOnFailureListener(OnFailureListener { e: Exception -> callback(null, e) })
                }
            } else {
                callback(null, null)
            }
        }

        /**
         * Check if app has provided permission
         * @param permission to check
         * @return true if app has permission
         */
        @JvmStatic
        fun hasPermission(permission: String): Boolean {
            // A blank permission name counts as granted.
            return permission.isBlank() || ContextCompat.checkSelfPermission(SFA.context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
