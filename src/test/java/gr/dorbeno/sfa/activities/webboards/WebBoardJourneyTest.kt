/*
 * Drives a signed-in session through the menu to the sales board, picks "Customer board" in the
 * picker dialog, and follows it into WebBoardActivity. It then checks the address the web view was
 * given, built on the port of `server`. It also opens that address itself with the cookie the
 * screen stored and checks the page it serves. Each step waits on Journey for the one before it,
 * because the dialog, the next activity and the page load all arrive asynchronously.
 */
package gr.dorbeno.sfa.activities.webboards

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** The customers' boards of the ConfigDashboards table; the picked one opens on its own address after the token refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WebBoardJourneyTest : JobStart() {

    @Test
    fun thePickedBoardLoadsItsPage() {
        val main = signedIn()
        Journey.menu(main, "Reports and analysis", "Sales board")
        // The picker is shown asynchronously, so without this wait the cast below would meet a
        // null dialog.
        Journey.waitFor("the board picker shows") { (main.supportFragmentManager.findFragmentByTag("comboPicker") as? DialogFragment)?.dialog?.isShowing == true }
        val list = ((main.supportFragmentManager.findFragmentByTag("comboPicker") as DialogFragment).dialog as AlertDialog).listView
        // `first` throws when no row reads "Customer board", so a missing board fails here rather
        // than at the click.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Customer board" }
        // The click uses the adapter's own view and position, as a tap would, so the picker's item
        // listener runs.
        list.performItemClick(list.adapter.getView(at, null, list), at, 0)
        val board = Journey.next(main, WebBoardActivity::class.java)
        val web = board.findViewById<WebView>(R.id.board)!!
        Journey.waitFor("the board loads") { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        // `startsWith` lets further query parameters follow the CompanyId.
        assertTrue(url, url.startsWith("http://127.0.0.1:${server.port()}/dashboards/customers?CompanyId=5fc10000-0000-4000-8000-000000000002"))
        // the page the web view loads with the session cookie the screen set (Robolectric's web view fetches nothing)
        val page = (URL(url).openConnection() as HttpURLConnection).apply { setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url)) }
        assertEquals(200, page.responseCode)
        val html = page.inputStream.reader().readText()
        assertTrue(html, html.contains("<h3>Customer board</h3>") && html.contains("Kafeteria Athina"))
    }
}
