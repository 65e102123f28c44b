/*
 * Builds an ACTION_VIEW intent that opens the stored uri as a PDF; the Context passed in is
 * ignored.
 */
package gr.dorbeno.sfa.activities.settings.viewmodels

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class SettingsViewModelImplShowOfflineLicenseClosure1x1(private val uri: Uri) : (Context) -> Intent {
	override fun invoke(context: Context): Intent {
		val intent = Intent(Intent.ACTION_VIEW)
		intent.setDataAndType(uri, "application/pdf")
		// NEW_TASK is required when the intent starts from a non-Activity context, and the read
		// grant lets the viewer open the uri.
		intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
		return intent
	}
}
