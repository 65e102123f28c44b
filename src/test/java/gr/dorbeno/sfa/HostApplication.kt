package gr.dorbeno.sfa

import android.content.ContentProvider
import android.content.pm.PackageManager
import gr.dorbeno.sfa.app.SFAApplication

/**
 * The app's Application class as Android starts it: Android creates the manifest's content providers
 * (Firebase's default app, WorkManager's startup, the file provider) before Application.onCreate;
 * Robolectric doesn't, so this host step does it first, in the manifest's initOrder.
 */
class HostApplication : SFAApplication() {

    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach { provider ->
            val instance = Class.forName(provider.name).getDeclaredConstructor().newInstance() as ContentProvider
            instance.attachInfo(this, provider)
        }
        super.onCreate()
    }
}
