/*
 * Shows a web board inside a WebView and keeps it in step with a WebBoardViewModel. initializeView
 * configures the WebView and exposes a JavaScript bridge named "Android", which page scripts use
 * to ask the view model to re-login or to report an error. The observers toggle the loading view
 * and render each non-null content value. A Url sets its cookie and loads the page, while an Error
 * loads inline HTML. Back presses go to the view model, and the activity closes only when a Finish
 * screen command arrives. newInstance builds the launch intent with the command and dashboard id
 * extras.
 */
package gr.dorbeno.sfa.activities.webboards

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Observer
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.webboards.commands.WebBoardScreenCommand
import gr.dorbeno.sfa.activities.webboards.model.WebBoardContent
import gr.dorbeno.sfa.activities.webboards.viewmodels.WebBoardViewModel
import gr.dorbeno.sfa.commands.appcommands.webboards.WebBoardCommand
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.log.LogCat

class WebBoardActivity : CoreActivity<WebBoardViewModel>() {

    override val layout = R.layout.activity_web_board

    override val vmClass = WebBoardViewModel::class.java

    /**
     * JavaScript must be on for the board pages and for the bridge below, so the lint warning is
     * suppressed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun initializeView(savedInstanceState: Bundle?) {
        supportActionBar?.hide()

        report.webChromeClient = WebChromeClient()

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to an external browser.
        report.webViewClient = WebViewClient()

        // Wide viewport with overview mode zooms the page out to fit its width, and pinch zoom
        // works without on-screen zoom buttons.
        report.settings.run {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
        }

        // Only methods marked @JavascriptInterface are reachable from page scripts as
        // window.Android.
        report.addJavascriptInterface(JavascriptInterface(report, vm), "Android")

        // Clearing the cache and history makes each board load fetch fresh resources.
        report.clearCache(true)
        report.clearHistory()
    }

    override fun setUpObservers(viewModel: WebBoardViewModel) {
        with(vm) {
            // A null value counts as not loading, so the spinner is hidden.
            loading.observe(this@WebBoardActivity, Observer {
                this@WebBoardActivity.loading.visibility = if (it == true) View.VISIBLE else View.GONE
            })

            // Null content is skipped, which leaves the current page on screen.
            content.observe(this@WebBoardActivity, Observer {
                if (it != null) updateWebView(it)
            })
        }
    }

    /**
     * This returns false for any other command, including ClearReport, so those are reported as
     * not handled here.
     */
    override fun executeCommand(cmd: ScreenCommand): Boolean {
        return if (cmd is WebBoardScreenCommand.Finish) {
            finish()
            true
        } else {
            false
        }
    }

    /**
     * Default back handling is not called, so the view model decides whether the screen closes.
     */
    override fun onBackPressed() {
        vm.backPressed()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // region Private functions
    //////////////////////////////////////////////////////////////////////////////////////////////


    private fun updateWebView(content: WebBoardContent) {
        // The token is masked so it never reaches the log
        LogCat.log { "Got new content ${if (content is WebBoardContent.Url) content.copy(token = "***") else content}" }

        if (content is WebBoardContent.Url) {
            // The cookie is set before loadUrl so that the first request already carries the
            // token.
            cookieManager.setCookie(content.domain, content.token)
            report.loadUrl(content.url)
        } else if (content is WebBoardContent.Error) {
            // With a null base URL the error HTML is loaded as is, in UTF-8.
            report.loadDataWithBaseURL(null, content.errorHtml, "text/html; charset=utf-8", "UTF-8", null)
        } else {
            report.loadData("", "text/html; charset=utf-8", "UTF-8")
        }
    }

    // endregion Private functions

    //////////////////////////////////////////////////////////////////////////////////////////////
    // region UI Components
    //////////////////////////////////////////////////////////////////////////////////////////////


    private val report by lazy { findViewById<WebView>(R.id.board) }
    /**
     * These lazy lookups need the layout to be inflated before first access.
     */
    private val loading by lazy { findViewById<View>(R.id.loading) }
    private val cookieManager by lazy { CookieManager.getInstance() }

    // endregion UI Components


    private class JavascriptInterface(val webView: WebView, val vm: WebBoardViewModel) {
        /**
         * WebView calls these methods on a background thread, not the main thread.
         */
        @Suppress("unused")
        @android.webkit.JavascriptInterface
        fun Relogin() {
            vm.reLog()
        }

        @Suppress("unused")
        @android.webkit.JavascriptInterface
        fun ShowError(message: String?) {
            vm.webError(message)
        }

    }

    companion object {
        /**
         * The extra keys are built from TAG, so COMMAND becomes "ReportActivity_COMMAND".
         */
        private const val TAG = "ReportActivity"
        const val COMMAND = "$TAG" + "_" + "COMMAND"
        const val DASHBOARD_ID = "$TAG" + "_" + "DASHBOARD_ID"

        @JvmStatic
        fun newInstance(context: Context, command: WebBoardCommand, dashboardId: String): Intent {
            return Intent(context, WebBoardActivity::class.java)
                    .putExtra(COMMAND, command)
                    .putExtra(DASHBOARD_ID, dashboardId)
        }
    }
}
