/*
 * Base view model that gives each screen shared loading, error, message and command streams, and
 * binds it to one repository. Errors are logged through that repository on the IO dispatcher,
 * while their text goes to the error event right away. A receiver registered at construction
 * passes remote messages to newRemoteMessage. onCleared disposes the repository and removes that
 * receiver.
 */
package gr.dorbeno.sfa.activities.core

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import gr.dorbeno.sfa.data.repos.IRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.utils.viewmodel.SingleLiveEvent

import kotlinx.coroutines.launch

abstract class CoreViewModelImpl<T : IRepository>(application: Application,
                                                                  val repo: T,
                                                                  val dispatchers: IDispatchers) : AndroidViewModel(application), CoreViewModel {

    override val loading: MutableLiveData<Boolean> = MutableLiveData(false)
    override val error: SingleLiveEvent<String> = SingleLiveEvent()
    override val message: SingleLiveEvent<Pair<String, String?>> = SingleLiveEvent() // Message and title
    override val command: MutableLiveData<ScreenCommand> = MutableLiveData()

    private val app: Application
        get() {
            return getApplication()
        }

    /**
     * Created lazily on first use, which is the registration in init; onCleared then unregisters
     * through this same instance.
     */
    private val manager : LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(getApplication<Application>().applicationContext)
    }

    private val messageReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // title defaults to an empty string so it is never null
            val title = intent?.getStringExtra("MessagingService_title") ?: ""
            // The body stays null when the intent or its extra is missing, and is passed on
            // unchanged.
            val body = intent?.getStringExtra("MessagingService_body")
            newRemoteMessage(title, body)
        }
    }

    /**
     * The registration lasts for the view model's whole life and is undone only in onCleared, so a
     * subclass overriding onCleared must call super.
     */
    init {
        manager.registerReceiver(messageReceiver, IntentFilter("MessagingService_new_message"))
    }

    /**
     * The log write runs in the background while the text is posted at once, so screens can show
     * the error before logging ends; a null exception message is posted as null.
     */
    protected fun reportError(error: Throwable) {
        viewModelScope.launch(dispatchers.IO) {
            repo.logError(error)
        }
        this.error.postValue(error.message)
    }

    /**
     * Wraps the text in a Throwable so the repository logs it like a caught exception.
     */
    fun reportError(error: String) {
        viewModelScope.launch(dispatchers.IO) {
            repo.logError(Throwable(error))
        }
        this.error.postValue(error)
    }

    /**
     * A null message posts nothing; a null title is kept as the pair's second value.
     */
    protected fun showMessage(message: String?, title: String? = null) {
        if (message != null) {
            this.message.postValue(message to title)
        }
    }

    protected fun showWarning(messageId: Int, vararg formatArgs: Any) {
        showWarning(getString(messageId, *formatArgs))
    }

    /**
     * Warnings share the error stream with errors but are not logged.
     */
    protected fun showWarning(message: String?) {
        if (message != null) {
            error.postValue(message)
        }
    }

    final override fun shareMessage(message: String){
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.putExtra(Intent.EXTRA_TEXT, message)
        i.type = "text/plain"
        // Started from the application context, so it needs its own task
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(i)
    }

    fun getString(stringResId: Int): String {
        return app.getString(stringResId)
    }

    protected fun getString(resId: Int, vararg formatArgs: Any): String {
        return app.getString(resId, *formatArgs)
    }

    override fun onCleared() {
        super.onCleared()
        repo.dispose()
        manager.unregisterReceiver(messageReceiver)
    }

    protected open fun newRemoteMessage(title: String, body: String?) {
        // Override if needed
    }

    override fun gotPermission(permission: String) {
        // override if desired
    }

    override fun deniedPermission(permission: String) {
        // override if desired
    }

}
