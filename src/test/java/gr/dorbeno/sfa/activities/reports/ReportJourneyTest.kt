/*
 * Seeds the sync server with thirty receipts dated today, then signs in and opens the total
 * receipts report from the menu. Each check reads the WebView's last loadDataWithBaseURL content
 * through Robolectric's shadow, because the report writes its pages as HTML data rather than as
 * views.
 */
package gr.dorbeno.sfa.activities.reports

import android.view.View
import android.webkit.WebView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate

/** A server report from the menu; its first page shows the server's figures and paging moves on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ReportJourneyTest : JobStart() {

    @Test
    fun firstPageShowsTheServersFiguresAndPagingMovesOn() {
        // the server's receipts: 30 of this year, more than one page of the report
        serverRows("FinDocuments", (1..30).map {
            """{"FinDocumentId":"00000000-0000-0000-0000-0000000007%02d","DocumentCode":"RCP-%04d","DocumentDate":"${LocalDate.now()}T09:00:00","Justification":"Receipt","LTotalValue":%d.50}"""
                .format(it, it, it * 10)
        })
        val main = signedIn()
        Journey.menu(main, "Reports and analysis", "Total receipts")
        val report = Journey.next(main, ReportActivity::class.java)
        val html = report.findViewById<WebView>(R.id.html)!!
        // This is a wait rather than an assert, because the page loads asynchronously. Until the
        // first load the shadow's data is null, and the safe calls turn that into false.
        Journey.waitFor("the first page shows") { shadowOf(html).lastLoadDataWithBaseURL?.data?.contains("RCP-0001") == true }
        // Receipt 1 is written with LTotalValue 1 * 10 = 10 and the format adds .50, giving 10.50,
        // which contains 10.5.
        assertTrue(shadowOf(html).lastLoadDataWithBaseURL.data.contains("10.5"))
        Journey.print(report, "ReportActivity")
        // With thirty receipts the test expects more than one page, so the next control must be
        // visible.
        assertTrue(report.findViewById<View>(R.id.next)!!.visibility == View.VISIBLE)
        Journey.click(report, R.id.next)
        // The wait watches the same WebView, whose last loaded data is replaced by the next page.
        // RCP-0030, the last receipt, must appear there.
        Journey.waitFor("the second page shows") { shadowOf(html).lastLoadDataWithBaseURL?.data?.contains("RCP-0030") == true }
        Journey.print(report, "ReportActivity")
    }
}
