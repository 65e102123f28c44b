/*
 * A function object that ignores the given Context and returns the Intent it was constructed with.
 */
package gr.dorbeno.sfa.activities.reports.viewmodels

import android.content.Context
import android.content.Intent

internal class ReportViewModelSendReportClosure1x1(private val intent: Intent) : (Context) -> Intent  {

    override fun invoke(context: Context): Intent {
        return intent
    }

}
