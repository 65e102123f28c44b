/*
 * Shows a report screen whose content, loading indicator, page labels and menu actions all follow
 * LiveData from ReportViewModel. Page buttons, menu actions, the date picker result and the back
 * press are passed on to the view model rather than handled here. HTML and error content load into
 * the WebView, while Pdf content is shown as a bitmap in the ImageView. Of the screen commands,
 * only Finish is handled. The launch intent carries a ReportCommand under COMMAND.
 */
package gr.dorbeno.sfa.activities.reports

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.reports.commands.ReportScreenCommand
import gr.dorbeno.sfa.activities.reports.model.ReportContent
import gr.dorbeno.sfa.activities.reports.model.ReportPageInfo
import gr.dorbeno.sfa.activities.reports.viewmodels.ReportViewModel
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.commands.appcommands.reports.ReportCommand
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.datepicker.SFADatePickerDialog
import gr.dorbeno.sfa.utils.log.LogCat

import java.util.Calendar
import java.util.Date

class ReportActivity : CoreActivity<ReportViewModel>() {
    override val layout = R.layout.activity_report

    override val vmClass = ReportViewModel::class.java

    private val html by lazy { findViewById<WebView>(R.id.html) }
    private val pdf by lazy { findViewById<ImageView>(R.id.pdf) }
    private val loading by lazy { findViewById<View>(R.id.loading) }
    private val next by lazy { findViewById<Button>(R.id.next) }
    private val previous by lazy { findViewById<Button>(R.id.previous) }
    private val page by lazy { findViewById<TextView>(R.id.page) }

    /** Closes the screen when no WebView is installed. */
    override fun inflationError(t: Throwable) {
        // The match is case-insensitive; inflation errors whose message does not mention webview
        // are ignored here and the screen stays open.
        t.message?.takeIf { it.contains("webview", true) }?.let {
            Toast.makeText(
                this,
                getString("Δεν βρέθηκε εγκατεστημένη έκδοση του WebView, παρακαλώ εγκαταστήστε το και δοκιμάστε ξανά"),
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    override fun initializeView(state: Bundle?) {
        html.apply {
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            settings.apply {
                domStorageEnabled = true
                // Wide viewport together with overview mode lets a wide report start out fitted to
                // the screen width; pinch zoom stays enabled without on-screen zoom buttons.
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
            }
            // Clearing the cache and history on every initialization stops earlier loaded pages or
            // resources from being reused for a new report.
            clearCache(true)
            clearHistory()
        }
    }

    override fun setUpListeners() {
        next.setOnClickListener { vm.nextPage() }
        previous.setOnClickListener { vm.previousPage() }
    }

    override fun setUpObservers(viewModel: ReportViewModel) {
        vm.loading.observe(this) { isLoading ->
            loading.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
        vm.actions.observe(this) { actions -> updateMenuActions(actions) }
        vm.page.observe(this) { pageInfo -> updatePageInfo(pageInfo) }
        vm.content.observe(this) { content -> updateWebView(content) }
    }

    override fun executeCommand(cmd: ScreenCommand): Boolean {
        if (cmd is ReportScreenCommand.Finish) {
            finish()
            return true
        }

        return false
    }

    /** Runs the menu action; ignored while a report is loading. */
    override fun executeMenuItem(item: MenuItem): Boolean {
        // Finds the first action whose id matches the tapped item; if none matches, the method
        // falls through and returns false.
        menuActions?.find { action -> action.id == item.itemId }
            ?.let {
                // Returning true consumes the tap, so no action runs while a report is loading.
                if (vm.loading.value == true)
                    return true

                when (it.command) {
                    "SEARCH_BY_DATE" -> {
                        // The picker allows dates from five years back to one year ahead, starts
                        // on today and lets the user select a range.
                        val min =
                            Calendar.getInstance().apply { add(Calendar.YEAR, -5) }

                        val max =
                            Calendar.getInstance().apply { add(Calendar.YEAR, 1) }

                        SFADatePickerDialog
                            .Builder(DIALOG_ID)
                            .setCancelable(true)
                            .setTitle(getString("Επιλέξτε ημερομηνία αναζήτησης"))
                            .setButtons("Αναζήτηση", getString("Ακύρωση"))
                            .setFromTo(min.time, max.time)
                            .setRangeSelect(true)
                            .setSelected(Date())
                            .build()
                            .show(this)
                    }
                    "SEND_REPORT" -> {
                        vm.sendReport(it)
                    }
                    else -> return false
                }

                return true
            }

        return false
    }

    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        if (id == DIALOG_ID && which == DialogInterface.BUTTON_POSITIVE) {
            // A missing payload or key gives -1L, which is passed to searchByDate unchanged.
            val from = payload?.getLong("DatePickerDialog_START_DATE", -1L) ?: -1L
            val to = payload?.getLong("DatePickerDialog_END_DATE", -1L) ?: -1L
            vm.searchByDate(from, to)
        }

        // Returns true for every dialog, including cancelled ones and other ids.
        return true
    }

    override fun onBackPressed() {
        // super is not called, so back never closes the screen directly; in this class, finish is
        // only reached through the Finish command or a WebView inflation error.
        vm.backPressed()
    }

    private fun updateMenuActions(actions: List<ContextAction>?) {
        // With no actions, the whole action bar is hidden instead of showing an empty menu.
        if (actions.isNullOrEmpty())
            supportActionBar?.hide()
        else {
            supportActionBar?.show()
            setMenuActions(actions)
        }
    }

    private fun updatePageInfo(info: ReportPageInfo) {
        title = info.title
        val pageNumber = info.page
        // Example: page 3 with total 5 shows the label with 3 and 5, with next shown (3 < 5) and
        // previous shown (3 > 1); page 1 of 1 hides both buttons; a total of 0 hides the label and
        // both buttons.
        page.visibility = if (pageNumber == null || info.total <= 0) View.GONE else View.VISIBLE
        if (pageNumber != null && info.total > 0)
            page.text = getString("Σελίδα %s από %s", pageNumber.toString(), info.total.toString())

        next.visibility =
            if (info.total <= 0 || pageNumber == null || pageNumber >= info.total) View.GONE else View.VISIBLE

        previous.visibility =
            if (info.total <= 0 || (pageNumber ?: 0) <= 1) View.GONE else View.VISIBLE
    }

    private fun updateWebView(content: ReportContent) {
        LogCat.log { """Got new content $content""" }

        // Error content is not Pdf, so it keeps the WebView visible and shows its HTML there.
        val isPdf = (content is ReportContent.Pdf)
        html.visibility = if (isPdf) View.GONE else View.VISIBLE
        pdf.visibility = if (!isPdf) View.GONE else View.VISIBLE
        if (content is ReportContent.Html) {
            // With a null base URL, the HTML has no origin to resolve relative links against; the
            // MIME type and encoding are set to UTF-8.
            html.loadDataWithBaseURL(null, content.data, "text/html; charset=utf-8", "UTF-8", null)
        } else if (content is ReportContent.Error) {
            html.loadDataWithBaseURL(null, content.errorHtml, "text/html; charset=utf-8", "UTF-8", null)
        } else if (isPdf && content is ReportContent.Pdf) {
            pdf.setImageBitmap(content.data)
        }
    }

    companion object {
        const val COMMAND = "ReportActivity_COMMAND"
        private const val TAG = "ReportActivity"
        /**
         * Identifies the date picker's result in dialogFinished.
         */
        private const val DIALOG_ID = 12093

        @JvmStatic
        fun newInstance(context: Context, command: ReportCommand): Intent =
            Intent(context, ReportActivity::class.java).putExtra(COMMAND, command)
    }
}
