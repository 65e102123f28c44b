package gr.dorbeno.sfa.activities.settings.viewmodels

import android.content.Context
import android.content.Intent

// Context -> Intent: wraps the given intent in an app chooser
internal class SettingsViewModelShowOfflineLicenseClosure1x1(private val intent: Intent) : (Context) -> Intent {
    /**
     * The context argument is ignored; the chooser is built only from the intent captured at
     * construction.
     */
    override fun invoke(context: Context): Intent = Intent.createChooser(
        intent,
        "Open with..."
    )
}
