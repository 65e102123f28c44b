package gr.dorbeno.sfa.activities.webboards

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

/** J22: the customers' dashboard of the ConfigDashboards table opens on the server's address after the token refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WebBoardJourneyTest : JobStart() {

    @Test
    fun webBoardLoadsItsPageAddress() {
        val main = signedIn()
        Journey.menu(main, "Reports and analysis", "Sales board")
        val board = Journey.next(main, WebBoardActivity::class.java)
        val web = board.findViewById<WebView>(R.id.board)!!
        Journey.waitFor("the board loads") { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("http://127.0.0.1:${server.port()}/dashboards?CompanyId=5fc10000-0000-4000-8000-000000000002"))
    }
}
