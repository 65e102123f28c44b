/*
 * Builds a chooser intent that shares the data held by outer as an email attachment, addressed to
 * the given receiver with the given subject and empty body text.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import android.content.Context
import android.content.Intent

internal class PrepareSendEmailChooser(
    private val outer: PrepareSendEmail,
    private val receiver: String?,
    private val subject: String?
) : (Context) -> Intent {
    override fun invoke(context: Context): Intent {
        val emailIntent = Intent(Intent.ACTION_SEND).apply {

            setDataAndType(outer.data, "vnd.android.cursor.dir/email")
            putExtra(Intent.EXTRA_STREAM, outer.data)
            // A null receiver still yields a one-element array holding null.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(receiver))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, "")
        }
        return Intent.createChooser(emailIntent, "Sending signed report ...")
    }
}
