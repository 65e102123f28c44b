/*
 * Reads a command and a dashboard id from the launching intent, optionally loads an entity row and
 * adds the command's resolved parameters to it, then loads board content on a background
 * coroutine. The screen observes the content LiveData, which stays null until the first post. Any
 * failure during setup or reload is logged, shown as a warning and posted as an HTML error page.
 * The loading flag is set before each attempt and cleared in finally. reLog repeats the load with
 * the command stored by setup; before one is stored it passes null url and params.
 */
package gr.dorbeno.sfa.activities.webboards.viewmodels

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.webboards.commands.WebBoardScreenCommand
import gr.dorbeno.sfa.activities.webboards.model.WebBoardContent
import gr.dorbeno.sfa.commands.appcommands.webboards.WebBoardCommand
import gr.dorbeno.sfa.data.repos.WebBoardRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebBoardViewModel(
    application: Application,
    repo: WebBoardRepository,
    intent: Intent?,
    runInit: Boolean = true,
) : CoreViewModel<WebBoardRepository>(application, repo, runInit) {

    /**
     * Backing state written with postValue from background coroutines; content is the read-only
     * view the screen observes.
     */
    internal val _content = MutableLiveData<WebBoardContent?>(null)
    val content: LiveData<WebBoardContent?> = _content

    /**
     * Entity fields keyed by name, plus command parameters for names the entity lacks; null when
     * the command has no entityParam or the load returns nothing.
     */
    internal var dataRow: Map<String, String>? = null
    /**
     * Kept so reLog can repeat the same request.
     */
    private var webBoardCommand: WebBoardCommand? = null

    // Gives the loadContent closures access to the repository.
    internal val webBoardRepo: WebBoardRepository
        get() = repo


    init {
        // Runs at construction, so loading starts as soon as the view model exists.
        setupBoard(intent)
    }


    private fun setupBoard(intent: Intent?) {
        viewModelScope.launch(Dispatchers.Default) {

            setLoading(true)
            try {
                // A missing command or dashboard id aborts setup with a localized message, which
                // displayError then shows.
                val cmd = intent?.getParcelableExtra<WebBoardCommand>("ReportActivity_COMMAND")
                    ?: throw Throwable(this@WebBoardViewModel.getString("Μη έγκυρη ρύθμιση, δεν δόθηκε εντολή"))
                val dashboardId = intent?.getStringExtra("ReportActivity_DASHBOARD_ID")
                    ?: throw Throwable(this@WebBoardViewModel.getString("Στάλθηκε μη έγκυρο αναγνωριστικό πίνακα ελέγχου"))
                webBoardCommand = cmd

                cmd.entityParam?.let { type ->
                    dataRow = repo.loadEntity(
                        type,
                        mapOf<String, String>("dashboardId" to dashboardId)
                    ).getOrThrow?.toMutableMap()?.apply {
                        // Entity values win: a parameter is added only if its name is absent and
                        // its resolved value is non-null, e.g. entity {a->1} with params a->2,
                        // b->3 gives {a->1, b->3}.
                        cmd.commandParams.forEach { param ->
                            if( !containsKey( param.name))
                                param.getResolvedValue()?.let { put( param.name, it) }
                        }
                    }
                }
                loadContent(cmd.url, cmd.requestParams)

            } catch (e: Throwable) {
                // Catching Throwable sends every failure, including the two thrown above, to the
                // error page.
                displayError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    internal suspend fun loadContent(
        url: String?,
        params: Map<String, String>?,
    ) {
        withContext(Dispatchers.Default, WebBoardViewModelLoadContentClosure2(this, url, params))
    }

    internal suspend fun displayError(e: Throwable) {
        repo.logError(e)
        showWarning(e.message, true)
        // The cause message is cut before its first newline, e.g. "timeout\nstack" becomes
        // "timeout"; it follows a <br> and the text is centred in red in a full HTML page.
        val str = StringBuilder()
            .append(e.message).append("<br>")
            .append(
                e.cause?.message?.substring(
                    0,
                    e.cause?.message?.indexOf('\n')!!.coerceAtLeast(
                        0
                    )
                )
            )
            .run {
                """<html><body style="position:relative"><p style="color:red;transform: translate(-50%, -50%);position: absolute;top: 50%;left: 50%;justify-content:center">${toString()}</p></body></html>"""
            }
        // postValue because this can run off the main thread.
        _content.postValue(WebBoardContent.Error(str))
    }


    override fun newRemoteMessage(title: String, body: String?) {
        showWarning("$title\n$body")
    }

    fun reLog() {
        viewModelScope.launch {
            setLoading(true)
            try {
                loadContent(webBoardCommand?.url, webBoardCommand?.requestParams)
            } catch (e: Throwable) {
                displayError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    fun webError(message: String?) {
        // Blank messages and "unauthorized" in any letter case are not shown.
        message?.also { if (it.isNotBlank() && !it.equals("unauthorized", true)) showWarning(it) }
    }

    fun backPressed() {
        command.postValue(WebBoardScreenCommand.Finish)
    }

}
