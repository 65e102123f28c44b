package gr.dorbeno.sfa

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.sync.SyncCommunications
import kotlinx.coroutines.runBlocking

/**
 * The app's Application class as Android starts it: Android creates the manifest's content providers
 * (Firebase's default app, WorkManager's startup, the file provider) before Application.onCreate;
 * Robolectric doesn't, so this host step does it first, in the manifest's initOrder. A device also has an
 * ANDROID_ID, the id the app registers with the server: here it is the server stand-in's seeded device.
 */
class HostApplication : SFAApplication() {

    override fun onCreate() {
        Localization.reset() // a new process: the dictionary that each start loads is not in memory yet
        // nor is an earlier start's WorkManager, whose workers would run with that start's context and settings
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        // nor its receivers of local broadcasts (screens of an earlier start would answer them), nor the file provider's
        // folders of an earlier start
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // a manifest that names no process runs in the one named after its package (Robolectric leaves the name empty,
        // and WorkManager, which compares it with the running process's, would take this for a secondary process)
        if (applicationInfo.processName == null) applicationInfo.processName = packageName
        if (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).isNullOrEmpty())
            Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach { provider ->
            val instance = Class.forName(provider.name).getDeclaredConstructor().newInstance() as ContentProvider
            instance.attachInfo(this, provider)
        }
        // androidx.startup initializes WorkManager once a JVM: a later start does it as its provider would
        if (WorkManagerImpl.getInstance() == null) WorkManager.initialize(this, Configuration.Builder().build())
        runBlocking { SyncCommunications.clearDownload(); SyncCommunications.clearUpload() } // nor an earlier sync's outcome
        super.onCreate()
    }

    companion object {
        const val DEVICE_ID = "demo-device"
    }
}
