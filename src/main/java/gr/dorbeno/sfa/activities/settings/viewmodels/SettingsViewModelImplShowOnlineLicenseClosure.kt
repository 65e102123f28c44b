/*
 * Maps a Context to an ACTION_VIEW intent for the stored url, parsed with Uri.parse; the context
 * is ignored.
 */
package gr.dorbeno.sfa.activities.settings.viewmodels

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class SettingsViewModelImplShowOnlineLicenseClosure(private val url: String) : (Context) -> Intent {
	override fun invoke(context: Context): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
}
