/*
 * Base view model that ties an AppRepository to a screen. It listens for local broadcasts of
 * remote messages, logs and shows errors, tracks whether the bound activity is resumed, and
 * resolves column placeholders in context actions against a data row. With runInit true,
 * construction registers the message receiver and copies snackBarDuration from the repo. onCleared
 * disposes the repo and unregisters that receiver, so registration and cleanup stay paired over
 * the view model's life.
 */
package gr.dorbeno.sfa.screens.base

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.common.CommonViewModel
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.functionalities.ErrorReceiverFunctionality
import gr.dorbeno.sfa.screens.base.functionalities.loading.LoadingIndicationFunctionality
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.MessageThrowable

import kotlinx.coroutines.launch

/**
 * Base view model for the app.
 */
abstract class BaseViewModel<T : AppRepository>(
    application: Application,
    val repo: T,
    val dispatchers: IDispatchers = AppDispatchers,
    runInit: Boolean = true
) : CommonViewModel(application), ErrorReceiverFunctionality.ErrorListener,
    LoadingIndicationFunctionality.LoadingStateListener {

    /**
     * Lazy, so the application context is first read when the receiver is registered or
     * unregistered.
     */
    private val manager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(getApplication<Application>().applicationContext)
    }

    /** If the activity is resumed or not. */
    var resumed: Boolean = false
        private set

    /**
     * A missing title becomes an empty string, while a missing body stays null, before both reach
     * newRemoteMessage.
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val title = intent?.getStringExtra("MessagingService_title") ?: ""
            val value = intent?.getStringExtra("MessagingService_body")
            newRemoteMessage(title, value)
        }
    }

    init {
        if (runInit) {
            manager.registerReceiver(
                messageReceiver,
                IntentFilter("MessagingService_new_message")
            )

            // Set up the repo.
            snackBarDuration = repo.snackBarDuration
        }
    }

    /**
     * Logging to the repo is launched on the IO dispatcher in viewModelScope and is not awaited.
     * For a non-silent error the warning is shown at once, so it can appear before the log write
     * finishes.
     */
    override fun reportError(error: Throwable, silent: Boolean) {
        viewModelScope.launch(dispatchers.IO) {
            repo.logError(error)
        }

        if (silent) {
            return
        }

        showWarning(error.message, true)
    }

    override fun onLoadingStateChanged(isLoading: Boolean) {
        setLoading(isLoading)
    }

    /**
     * Null messages are dropped. onUserMessage routes through here too, so user messages appear as
     * the same warnings.
     */
    override fun onErrorOccurred(message: String?) {
        if (message != null) {
            showWarning(message, true)
        }
    }

    override fun onUserMessage(message: String?) = onErrorOccurred(message)

    fun shareMessage(message: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
            // Started from the application context, so it needs a task of its own.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The intent carries no chooser.
        app.startActivity(sendIntent)
    }

    /**
     * Toggle [action] specified.
     */
    fun toggle(action: ContextAction): Boolean {

        // Looks up the param named setting, ignoring case, and toggles it through the repo. A
        // missing param, or a false result from toggleSetting, throws MessageThrowable. The catch
        // below passes it to reportError and the method returns false.
        try {
            val settingName = (
                action.params.firstOrNull {
                    it.name.equals("setting", true)
                }
                    ?: throw MessageThrowable("\u0397 \u03c0\u03b1\u03c1\u03ac\u03bc\u03b5\u03c4\u03c1\u03bf\u03c2 \u03c1\u03cd\u03b8\u03bc\u03b9\u03c3\u03b7\u03c2 \u03b4\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5")
                ).value

            // A false result falls through to the second MessageThrowable, which is formatted with
            // the setting name.
            if (repo.toggleSetting(settingName)) {
                return true
            }
            throw MessageThrowable(
                "\u0397 \u03c0\u03b1\u03c1\u03ac\u03bc\u03b5\u03c4\u03c1\u03bf\u03c2 \u03bc\u03b5 \u03cc\u03bd\u03bf\u03bc\u03b1 %s \u03b4\u03b5\u03bd \u03b5\u03af\u03bd\u03b1\u03b9 \u03b4\u03c5\u03b1\u03b4\u03b9\u03ba\u03ae",
                settingName
            )
        } catch (throwable: Throwable) {
            reportError(throwable)
        }

        return false
    }

    protected open fun newRemoteMessage(title: String, body: String?) {
        // Empty by default; subclasses may override.
    }

    /**
     * Works on the result of copy() and returns that result. Variables are resolved only when the
     * list is non-empty, and they get the raw data, which may be null. Each non-null param value
     * and every entity query param value is rewritten by DataBindingResolver, using a browser over
     * data or over an empty CursorRow when data is null.
     */
    protected fun resolveAction(orgAction: ContextAction, data: CursorRow?): ContextAction {

        // Now we need to replace the items like ${colName} with the data.
        val action = orgAction.copy()

        val browser = RowColumnBrowser(data ?: CursorRow())

        if ((action.variables != null) && (action.variables.size > 0)) {
            action.resolveVariables(data)
        }

        // Check the params.
        val params = action.params
        params?.forEach {
            if (it != null) {
                it.value = DataBindingResolver.resolve(it.value, browser)
            }
        }

        // Check the query params.
        val entities = action.entities
        if (entities != null) {
            for (entity in entities) {
                for (param in entity.queryParams) {
                    param.value = DataBindingResolver.resolve(param.value, browser)
                }
            }
        }

        return action
    }

    /**
     * Marks the activity as paused.
     */
    fun activityPaused() {
        // resumed is written only here and in activityResumed, because its setter is private.
        resumed = false
    }

    /**
     * Marks the activity binded to this VM as resumed.
     */
    fun activityResumed() {
        resumed = true
    }

    /**
     * Undoes what init set up: disposes the repo and unregisters the message receiver from the
     * local broadcast manager.
     */
    override fun onCleared() {
        super.onCleared()

        repo.dispose()
        manager.unregisterReceiver(messageReceiver)
    }

    @Suppress("UNUSED_PARAMETER")
    open fun gotPermission(permission: String) {
        // Empty by default; subclasses may override if needed.
    }

    @Suppress("UNUSED_PARAMETER")
    open fun deniedPermission(permission: String) {
        // Empty by default; subclasses may override if needed.
    }
}
