/*
 * Maps a Context to an Intent that views the stored URL, typed as HTML, with fixed launch flags.
 */
package gr.dorbeno.sfa.activities.settings.viewmodels

import android.content.Context
import android.content.Intent
import androidx.core.net.toUri

// Context -> Intent: views the given URL as HTML
internal class SettingsViewModelShowOnlineLicenseClosure(private val url: String) : (Context) -> Intent {
    override fun invoke(context: Context): Intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(url.toUri(), "text/html")
        // Read access to the URI, a new task, and no history entry for the viewer.
        flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                or Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_NO_HISTORY)
    }
}
