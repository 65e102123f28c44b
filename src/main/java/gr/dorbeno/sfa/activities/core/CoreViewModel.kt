package gr.dorbeno.sfa.activities.core

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gr.dorbeno.sfa.activities.errors.ErrorsActivity
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.common.CommonViewModel
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import kotlinx.coroutines.launch

/**
 * The main application view model
 * @param runInit If true register to messages and set the snackbar duration
 */
abstract class CoreViewModel<out T : AppRepository>(application: Application,
                                                   val repo: T,
                                                   runInit: Boolean = true,
                                                   protected val dispatchers: IDispatchers = AppDispatchers) : CommonViewModel(application) {
    /**
     * Tri-state flag: null means reporting is live, false means paused with nothing held back,
     * true means paused and an error arrived in the meantime.
     */
    private var reporting: Boolean? = null

    private val manager : LocalBroadcastManager by lazy {
            LocalBroadcastManager.getInstance(getApplication<Application>().applicationContext)
    }

    private val messageReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing title becomes an empty string, while a missing body is passed on as null.
            val title = intent?.getStringExtra("MessagingService_title") ?: ""
            val body = intent?.getStringExtra("MessagingService_body")
            newRemoteMessage(title, body)
        }
    }

    init {
        // When runInit is false the receiver is never registered, yet onCleared still unregisters
        // it.
        if (runInit){
            manager.registerReceiver(messageReceiver,
                IntentFilter("MessagingService_new_message")
            )
            snackBarDuration = repo.snackBarDuration
        }
    }

    /**
     * Hold back the display of error messages until
     * unpauseReporting() is called
     */
    protected fun pauseReporting() {
        synchronized(this){
            // Only a live state becomes paused, so a second pause call cannot wipe out an error
            // already recorded as true.
            if (reporting == null) {
                reporting = false
            }
        }
    }

    /**
     * Restore the reporting functionality. If displayError() was called
     * while reporting was paused then true is returned in order for
     * the error message to be displayed
     */
    protected fun unpauseReporting(): Boolean {
        synchronized(this) {
            // Returns true only if displayError ran while paused; the state is then reset to live
            // either way.
            val res = reporting ?: false
            reporting = null
            return res
        }
    }

    /**
     * Log the error through the repository and if silent is false display
     * the error message in the screen
     * @param error The exception containing the details of the error
     * @param silent Display it in the screen or not
     */
    override fun reportError(error: Throwable, silent: Boolean) {
        // Logging runs on the IO dispatcher so the display below does not wait for it.
        viewModelScope.launch (dispatchers.IO) {
            repo.logError(error)
        }

        // Errors with a null message are logged but never shown, even when silent is false.
        if (!silent && error.message != null)
            displayError(error.message!!)
    }

    /**
     * Display the error message and notify the pauseReporting function
     */
    protected fun displayError(message: String) {
        synchronized(this) {
            // While paused, the message itself is dropped; only the fact that one arrived is kept.
            if (reporting == null) {
                showWarning(message, true)
            } else {
                reporting = true
            }
        }
    }

    open fun gotPermission(permission: String){
        // Do nothing
    }

    open fun deniedPermission(permission: String){
        // Do nothing
    }

    protected open fun newRemoteMessage(title: String, body: String?){
        // Do nothing
    }

    // Display a share message intent for the user to select the application
    fun shareMessage(message: String){
        command.postValue(ScreenCommand.StartIntent {
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, message)
                type = "text/plain"
            }
        })
    }

    // Open the errors screen
    fun showErrorScreen(){
        command.postValue(ScreenCommand.StartActivity(ErrorsActivity::class.java))
    }

    override fun onCleared() {
        super.onCleared()
        // The repository is disposed here, so it must not be shared with a view model that
        // outlives this one.
        repo.dispose()
        manager.unregisterReceiver(messageReceiver)
    }
}
