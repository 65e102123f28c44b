/*
 * Guides the login screen through welcome, storage-permission and server-address steps before it
 * shows the credentials form. The step list is built once at construction, and maxProgress reports
 * its size. Each step callback updates the repository and then calls updateShownScreen, which
 * checks the repository again and posts the next screen command. Login, device registration and
 * configuration download run in viewModelScope and report back through the command and loading
 * LiveData.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreViewModelImpl
import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand
import gr.dorbeno.sfa.data.repos.LoginRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.app.IDispatchers
import kotlinx.coroutines.launch

class LoginViewModelImpl(
    application: Application,
    repo: LoginRepository,
    dispatchers: IDispatchers
) : CoreViewModelImpl<LoginRepository>(application, repo, dispatchers), LoginViewModel {

    /**
     * Names of the steps that were missing when this was built, kept in wizard order; only
     * setUpSteps rebuilds it.
     */
    private val mSteps = mutableListOf<String>()
    override val currentProgress = MutableLiveData<Int>()
    override val maxProgress get() = mSteps.size

    /**
     * setUpSteps must run before updateShownScreen, because the progress values are positions in
     * mSteps.
     */
    init {
        setUpSteps()
        updateShownScreen()
    }

    internal fun setUpSteps() {
        mSteps.clear()
        if (!repo.hasShownWelcome) {
            mSteps.add("WelcomeFragment")
        }

        @SuppressLint("InlinedApi")
        if (!repo.hasPermission(WRITE_EXTERNAL_STORAGE)) {
            mSteps.add("PermissionFragment")
        }
        if (!isValidIp(repo.serverIp, repo.port, repo.extension)) {
            mSteps.add("ServerFragment")
        }
    }

    /**
     * Checks the same conditions in the same order as setUpSteps and shows the first one that is
     * unmet. Progress is that step's 1-based position: if all three are missing at start, the
     * steps are [Welcome, Permission, Server], and after the welcome is done the permission screen
     * shows 2 of 3. A name that is not in mSteps gives indexOf -1, so progress 0.
     */
    internal fun updateShownScreen() {
        when {
            !repo.hasShownWelcome -> {
                command.postValue(LoginScreenCommand.ShowWelcome())
                // This sets the value directly rather than posting it, so updateShownScreen must
                // be called on the main thread.
                currentProgress.value = mSteps.indexOf("WelcomeFragment") + 1
            }
            !repo.hasPermission(WRITE_EXTERNAL_STORAGE) -> {
                command.postValue(LoginScreenCommand.ShowPermissions())
                currentProgress.value = mSteps.indexOf("PermissionFragment") + 1
            }
            !isValidIp(repo.serverIp, repo.port, repo.extension) -> {
                command.postValue(
                    LoginScreenCommand.ShowServer(
                        repo.serverIp,
                        repo.port,
                        repo.extension
                    )
                )
                currentProgress.value = mSteps.indexOf("ServerFragment") + 1
            }
            else -> {
                //all is ok
                command.postValue(LoginScreenCommand.ShowCredentials(repo.lastUser))
                // A progress of 0 marks the wizard as complete.
                currentProgress.value = 0
            }
        }
    }

    override fun welcomeFinished() {
        repo.welcomeScreenFinished()
        updateShownScreen()
    }

    /**
     * This only asks for the permission; gotPermission checks the screen again once the result
     * comes back.
     */
    override fun permissionFinished() {
        command.postValue(ScreenCommand.AskForPermission(WRITE_EXTERNAL_STORAGE))
    }

    /**
     * The argument is ignored; repo.hasPermission alone decides whether the permission step has
     * passed.
     */
    override fun gotPermission(permission: String) {
        updateShownScreen()
    }

    override fun serverFinished(url: String, port: String, extension: String) {
        // This uses the same rule as the server step, so accepted values also let
        // updateShownScreen move past that step.
        if (!isValidIp(url, port, extension)) {
            reportError(getString(R.string.select_valid_server_url))
            return
        }
        var preparedIp = url.trimEnd(*charArrayOf())
        if (!preparedIp.startsWith("http://") && !preparedIp.startsWith("https://")) {
            preparedIp = "http://$url"
        }
        repo.serverScreenFinished(preparedIp, port, extension.trimStart(*charArrayOf()))
        updateShownScreen()
    }

    override fun startLogin(userName: String?, password: String?) {
        viewModelScope.launch(dispatchers.UI, block = LoginViewModelImplStartLoginClosure(this, userName, password))
    }

    /**
     * Registers the device and logs in with the same credentials only if registration returns no
     * error; loading is cleared after either outcome.
     */
    override fun deviceNamePicked(name: String, userName: String, password: String) {
        loading.postValue(true)
        command.postValue(ScreenCommand.HideKeyboard)
        viewModelScope.launch(dispatchers.IO) {
            val error = repo.registerDevice(userName, password, name)
            if (error == null) {
                doLogin(userName, password)
            } else {
                reportError(error)
            }
            loading.postValue(false)
        }
    }

    override fun downloadProgressDialogShown(tag: String) {
        viewModelScope.launch(dispatchers.IO) {
            try {
                // Progress is clamped to -1..100, so 120 is reported as 100.
                val error = repo.downloadConfigurationVersion { progress ->
                    val reportedProgress = progress.coerceIn(-1, 100)
                    command.postValue(LoginScreenCommand.UpdateDownloadProgress(tag, reportedProgress))
                }
                if (error == null) {
                    showMessage(getString(R.string.version_download_done))
                } else {
                    reportError(error)
                }
            } finally {
                // Sits in finally so the dialog closes even if the download throws.
                command.postValue(ScreenCommand.DismissDialog(tag))
            }
        }
    }

    /**
     * Logs in, then starts the main screen or the configuration download, or reports the error.
     */
    suspend fun doLogin(userName: String?, password: String?) {
        val error = repo.login(userName, password)
        // A null error means success; if configuration files are already present it goes straight
        // to the main screen, otherwise it asks for the download dialog.
        if (error == null && repo.hasConfigurationFiles()) {
            command.postValue(LoginScreenCommand.StartMain())
        } else if (error == null) {
            command.postValue(LoginScreenCommand.ShowDownloadProgressDialog())
        } else {
            reportError(error)
        }
    }

    override fun autoLogin() {
        command.postValue(LoginScreenCommand.StartMain())
    }

    override fun newRemoteMessage(title: String, body: String?) {
        // Only the title is checked, ignoring case; the body is not used.
        if (title.equals("device activated", ignoreCase = true)) {
            showWarning(R.string.device_activated)
        }
    }

    private fun isValidIp(url: String, port: String, extension: String): Boolean {
        return !(url.isBlank() ||
                toLower(url).startsWith("http://server") ||
                toLower(url).startsWith("https://server")) &&
                (port.isBlank() || (port.toIntOrNull() != null && port.toInt().coerceIn(0, 65535) == port.toInt()))
    }

    override fun onCleared() {
        super.onCleared()
        // The repository is disposed after the base class cleanup.
        repo.dispose()
    }
}
