/*
 * Drives the login screen through a fixed series of setup steps and then the login itself. On
 * creation it builds a list of pending step names, and updateShownScreen posts the screen for the
 * first unmet condition. Each UI callback saves its result in the repository and calls
 * updateShownScreen again, so the flow moves forward one step per call. Login goes through
 * doLogin: it may ask for two-factor validation, then checks customizations and either opens the
 * main screen or starts a background service. Service progress arrives through three broadcast
 * receivers, registered in init and unregistered in onCleared.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand
import gr.dorbeno.sfa.activities.settings.SettingsActivity
import gr.dorbeno.sfa.data.repos.LoginRepository
import gr.dorbeno.sfa.data.repos.entities.CustomizationCheckResult
import gr.dorbeno.sfa.data.repos.entities.Module
import gr.dorbeno.sfa.data.repos.entities.TFALogin
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.service.ServiceInteractions
import gr.dorbeno.sfa.service.ServiceType
import gr.dorbeno.sfa.service.customization.download.DownloadCustomizationState
import gr.dorbeno.sfa.service.customization.upload.UploadCustomizationState
import gr.dorbeno.sfa.service.version.DownloadVersionState
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.log.LogCat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * When runInit is false, no BiometricManager query runs and no receiver is registered, so
 * biometrics stay off and no service broadcasts reach this instance.
 */
class LoginViewModel(
        application: Application,
        repo: LoginRepository,
        private val svc: ServiceInteractions,
        runInit: Boolean = true
) : CoreViewModel<LoginRepository>(
        application,
        repo,
        runInit
) {

    /**
     * updateShownScreen uses a name's position plus one as the progress value, and maxProgress is
     * the list size.
     */
    internal val steps = arrayListOf<String>() // fake list to set the progress bar correctly

    private val _currentProgress = MutableLiveData<Int>()
    private val _allowBiometric = MutableLiveData(false)
    /**
     * Pairs a drawable resource id with whether the module shown in that image is enabled for this
     * user.
     */
    private val _currentImage = MutableLiveData<Pair<Int, Boolean>>()
    private val _userPhoto = MutableLiveData<Bitmap>()

    val allowBiometric: LiveData<Boolean> = _allowBiometric
    val currentProgress: LiveData<Int> = _currentProgress
    val currentImage: LiveData<Pair<Int,Boolean>> = _currentImage
    val userPhoto: LiveData<Bitmap> = _userPhoto

    /**
     * For example, if only the welcome and server steps are pending, this is 2.
     */
    val maxProgress get() = steps.count()

    /**
     * This is evaluated once, at construction, so later changes to biometric enrollment are not
     * seen by this instance.
     */
    private val canUseBiometrics = runInit && BiometricManager.from(app).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS


    /**
     * Each receiver ignores null intents and passes the intent to its handler.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent?.let { newDownloadMessage(it) }
        }
    }

    private val uploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent?.let { newUploadMessage(it) }
        }
    }

    private val versionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent?.let { newVersionMessage(it) }
        }
    }


    /**
     * setUpSteps must run before updateShownScreen, because the progress values are indices into
     * steps.
     */
    init {
        setUpSteps()
        updateShownScreen()

        if (runInit) updateReceivers()
    }

    /**
     * The checks follow the same order as the first five branches of updateShownScreen. For
     * example, with the dictionary loaded but welcome and storage still pending, steps is
     * [WelcomeFragment, storage], so those screens show progress 1 and then 2. Only setUpSteps
     * rebuilds the list, so the total stays fixed while the user advances.
     */
    internal fun setUpSteps() {
        steps.clear()
        if (!repo.dictionaryLoaded) steps += "DictionaryLoadFragment"
        if (!repo.hasShownWelcome()) steps += "WelcomeFragment"
        if (!repo.hasPermission(WRITE_EXTERNAL_STORAGE)) steps += "{PermissionFragment_permission}_storage"
        if (!isValidIp(repo.serverIp, repo.port, repo.extension)) steps += "ServerFragment"
        if (repo.needsMigration()) steps += "MigrationFragment"
    }


    /**
     * The first unmet condition wins. If its name is missing from steps, indexOf returns -1 and
     * the progress becomes 0, the same value the credentials branch sets.
     */
    internal fun updateShownScreen() {
        when {
            !repo.dictionaryLoaded                                             -> {
                command.postValue(LoginScreenCommand.ShowDictionaryLoad)
                // Assigning value directly requires the main thread, so every caller of
                // updateShownScreen must run on it.
                _currentProgress.value = steps.indexOf("DictionaryLoadFragment") + 1
            }

            !repo.hasShownWelcome()                                            -> {
                command.postValue(LoginScreenCommand.ShowWelcome)
                _currentProgress.value = steps.indexOf("WelcomeFragment") + 1
            }

            !repo.hasPermission(WRITE_EXTERNAL_STORAGE)                        -> {
                command.postValue(LoginScreenCommand.ShowStoragePermissions)
                _currentProgress.value = steps.indexOf("{PermissionFragment_permission}_storage") + 1
            }

            !isValidIp(repo.serverIp, repo.port, repo.extension) -> {
                command.postValue(LoginScreenCommand.ShowServer(repo.serverIp, repo.port, repo.extension))
                _currentProgress.value = steps.indexOf("ServerFragment") + 1
            }

            repo.needsMigration()                                              -> {
                command.postValue(LoginScreenCommand.ShowMigration)
                _currentProgress.value = steps.indexOf("MigrationFragment") + 1
            }

            else                                                               -> {
                // Both calls launch coroutines and return at once, so the credentials command is
                // posted before the images or the photo arrive.
                flipThroughImages()
                setUserPhoto()
                command.postValue(LoginScreenCommand.ShowCredentials(repo.lastUser))
                _currentProgress.value = 0

                // Biometric login is offered only when the device can authenticate and a saved
                // user and password both exist. This branch sets the flag to true but never back
                // to false.
                if (canUseBiometrics && repo.lastPassword.isNotBlank() && repo.lastUser.isNotBlank())
                    _allowBiometric.value = true
            }
        }
    }

    /**
     * The register flag picks between registering all three receivers, done from init, and
     * unregistering them, done from onCleared.
     */
    private fun updateReceivers(register: Boolean = true) = if (register) {
        svc.registerForUpdates(ServiceType.DownloadCustomizations, downloadReceiver)
        svc.registerForUpdates(ServiceType.UploadCustomizations, uploadReceiver)
        svc.registerForUpdates(ServiceType.DownloadNewVersion, versionReceiver)
    } else {
        svc.unregisterForUpdates(ServiceType.DownloadCustomizations, downloadReceiver)
        svc.unregisterForUpdates(ServiceType.UploadCustomizations, uploadReceiver)
        svc.unregisterForUpdates(ServiceType.DownloadNewVersion, versionReceiver)
    }

    fun welcomeFinished() {
        repo.welcomeScreenFinished()
        updateShownScreen()
    }

    /**
     * The two permission keys ask the system for storage or camera permission, and the answer
     * comes back through gotPermission. Any other value, including null, just re-evaluates the
     * current screen.
     */
    fun permissionFinished(permission: String?) = when (permission) {
        "{PermissionFragment_permission}_storage" -> command.postValue(ScreenCommand.AskForPermission(WRITE_EXTERNAL_STORAGE))
        "{PermissionFragment_permission}_camera"  -> command.postValue(ScreenCommand.AskForPermission(CAMERA))
        else                                      -> updateShownScreen()
    }

    override fun gotPermission(permission: String) {
        updateShownScreen()
    }

    /**
     * An invalid address only reports an error and returns, so nothing is saved and the server
     * screen stays up.
     */
    fun serverFinished(url: String, port: String, extension: String) {

        if (!isValidIp(url, port, extension))
            return reportError("Η διεύθυνση εξυπηρετητή δεν είναι έγκυρη. Πληκτρολογήστε μία διαφορετική διεύθυνση")

        val processed =
                (url.trimEnd(*charArrayOf()).let { if (!it.startsWith("http://") && !it.startsWith("https://")) "http://$url" else it })

        repo.saveServerInfo(processed, port, extension.trimStart(*charArrayOf()))

        updateShownScreen()
    }

    // cycles through the module images every 3 seconds
    private fun flipThroughImages() {
        // The module flags are read once, and the loop then shows each image for 3 seconds, 12
        // seconds per cycle. It runs until viewModelScope is cancelled.
        viewModelScope.launch {
            val module = repo.getModule()

            val sales = module == Module.Sales
            val merch = repo.allowMerch()
            val xvan = repo.allowExVan()
            val collection = module == Module.Collection

            while (true) {
                _currentImage.postValue(R.drawable.im_sales to sales)
                delay(3000); _currentImage.postValue(R.drawable.im_merch to merch)
                delay(3000); _currentImage.postValue(R.drawable.im_xvan to xvan)
                delay(3000); _currentImage.postValue(R.drawable.im_collections to collection)
                delay(3000)
            }
        }
    }

    private fun setUserPhoto() {
        viewModelScope.launch {
            // If no stored image is returned, nothing is posted and userPhoto keeps its previous
            // value. Otherwise the Base64 text is decoded to bytes and then to a Bitmap.
            repo.loadUserImage().orNull?.let {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        .run { Bitmap.createScaledBitmap(this, width, height, false) }
                _userPhoto.postValue(image)
            }
        }
    }

    fun startLogin(userName: String?, password: String?) {
        // The login flow runs in viewModelScope on the main dispatcher, so it is cancelled when
        // the view model is cleared.
        viewModelScope.launch(Dispatchers.Main) {
            startLoginFlow(this@LoginViewModel, userName, password)
        }
    }

    fun showScreenWarning(msg: String) {
        showWarning(msg)
    }

    fun biometricLogin() {
        command.postValue(LoginScreenCommand.ShowBiometricLogin)
    }

    fun settingsClicked() {
        command.postValue(ScreenCommand.StartActivity(SettingsActivity::class.java))
    }

    fun showCustomsForceDownloadDialog() {
        command.postValue(LoginScreenCommand.CustomsForceDownloadDialog(getString("Θέλετε εξαναγκασμένο κατέβασμα των customizations;")))
    }

    fun setForceDownloadCustoms(force: Boolean) {
        if (force) {
            repo.resetCustomizations()
        }
    }

    /**
     * A null code means authentication succeeded, so login starts with the stored credentials. The
     * negative-button code shows nothing. Every non-null code that has a message is also sent to
     * reportError, whichever warning was shown.
     */
    fun biometricResult(errorCode: Int?, errorMessage: String?) {

        when (errorCode) {
            null                                            -> startLogin(repo.lastUser, repo.lastPassword)

            -1                                              -> showWarning("Δεν ήταν δυνατός ο έλεγχος ταυτότητας χρήστη")

            BiometricPrompt.ERROR_HW_UNAVAILABLE            -> showWarning(
                "Ο βιομετρικός σαρωτής είναι απασχολημένος αυτήν τη στιγμή\nΔοκιμάστε ξανά αργότερα"
            )

            BiometricPrompt.ERROR_NO_BIOMETRICS             -> showWarning(
                "Δεν υπάρχουν αποθηκευμένες βιομετρικές πληροφορίες για τον τρέχοντα χρήστη"
            )

            BiometricPrompt.ERROR_HW_NOT_PRESENT            -> showWarning("Δεν ήταν δυνατή η εύρεση βιομετρικού σαρωτή σε αυτήν τη συσκευή")

            BiometricPrompt.ERROR_NEGATIVE_BUTTON           -> { }

            else                                            -> showWarning("Άγνωστο σφάλμα κατά την επεξεργασία βιομετρικών πληροφοριών")
        }

        if (errorCode != null && errorMessage != null)
            reportError("$errorCode : $errorMessage", true)
    }

    /**
     * registerDevice returns an error message, or null on success. Only on null does doLogin run,
     * with the tfa flag set to true. The loading indicator is cleared after either path.
     */
    fun deviceNamePicked(name: String, userName: String, password: String) {

        setLoading(true)
        command.postValue(ScreenCommand.HideKeyboard)

        viewModelScope.launch(Dispatchers.IO) {
            repo.registerDevice(userName, password, name)
                    ?.let { reportError(it) }
                    ?: doLogin(userName, password, true)
            setLoading(false)
        }
    }

    /**
     * Every failure from login or from the version check surfaces through getOrThrow and ends in
     * reportError, so callers never see an exception. Null credentials are sent as empty strings.
     */
    internal suspend fun doLogin(
            userName: String?,
            password: String?,
            tfa: Boolean? = false,
            bearer: String? = null
    ) = try {

        val login = repo.login(userName ?: "", password ?: "", tfa, bearer).getOrThrow
        // Both TFA results open the two-factor dialog with the entered credentials, and the
        // customization check is skipped until validation succeeds.
        if (login.withIn(TFALogin.TFARequired, TFALogin.TFARequiredWithAuthenticator))
            command.postValue(LoginScreenCommand.ShowTFADialog(userName ?: "", password ?: ""))

        else {
            val versionCheck = repo.checkCustomVersion().getOrThrow

            LogCat.log { "custom version check: $versionCheck" }

            // Upload and new-version results start services whose progress comes back through the
            // receivers below. Any other result does nothing.
            when (versionCheck) {
                CustomizationCheckResult.NoNewCustomizations -> command.postValue(LoginScreenCommand.StartMain)
                CustomizationCheckResult.ServerNeedsConfig   -> svc.start(ServiceType.UploadCustomizations)
                CustomizationCheckResult.UpdateNeeded        -> updateCustomizations()
                CustomizationCheckResult.NewAppVersion       -> svc.start(ServiceType.DownloadNewVersion)
                else                                         -> { }
            }
        }

        // Returning Unit here gives the success path of the try expression a Unit value.
        Unit
    } catch (thr: Throwable) {
        reportError(thr)
    }

    /**
     * On success, the value from validation is passed to doLogin as the bearer, with tfa left at
     * its default of false.
     */
    internal fun tfaValidation(userName: String, password: String, vCode: String) {
        viewModelScope.launch(Dispatchers.Main) {

            try {
                val result = repo.tfaValidation(userName, password, vCode)

                if (result.hasError)
                    reportError(result.errorMessage)
                else
                    doLogin(userName, password, bearer = result.value)

            } catch (thr: Throwable) { reportError(thr) }

        }
    }

    /**
     * The leftover deletion is launched and not awaited, so the download service can start before
     * it completes.
     */
    private fun updateCustomizations() {
        deleteCustomizationLeftovers()
        svc.start(ServiceType.DownloadCustomizations)
    }

    fun autoLogin() {
        command.postValue(LoginScreenCommand.StartMain)
    }

    private fun deleteCustomizationLeftovers() {
        viewModelScope.launch {
            repo.deleteCustomizationLeftovers()
        }
    }


    /**
     * A null state from interpretMessage is ignored. A Finished state shows its description as a
     * warning and posts UpdateProgress(null). Any other state posts its description, resolved
     * through getString, and its progress, or -1 when the progress is unknown.
     */
    internal fun newDownloadMessage(intent: Intent) {

        val download = svc.interpretMessage(ServiceType.DownloadCustomizations, intent)
                as DownloadCustomizationState?

        LogCat.log { "download customizations state: $download" }

        download?.let { info ->
            val command = if (info is DownloadCustomizationState.Finished) {
                showWarning(info.description)
                LoginScreenCommand.UpdateProgress(null)
            }
            else LoginScreenCommand.UpdateProgress(info.description?.let { getString(it) }, info.progress ?: -1)

            LogCat.log { "download customizations: $info -> $command" }

            this.command.postValue(command)
        }
    }

    /**
     * Follows the same state-to-command mapping as newDownloadMessage, but for the upload service.
     */
    internal fun newUploadMessage(intent: Intent) {

        val upload = svc.interpretMessage(ServiceType.UploadCustomizations, intent)
                as UploadCustomizationState?

        LogCat.log { "upload customizations state: $upload" }

        upload?.let { info ->
            val command = if (info is UploadCustomizationState.Finished) {
                showWarning(info.description)
                LoginScreenCommand.UpdateProgress(null)
            }
            else LoginScreenCommand.UpdateProgress(info.description?.let { getString(it) }, info.progress ?: -1)

            LogCat.log { "upload customizations: $info -> $command" }

            this.command.postValue(command)
        }
    }

    /**
     * A successful download clears the stored user credentials and then asks the screen to install
     * app.apk from the cache directory. A failure shows a warning and posts UpdateProgress(null).
     */
    private fun newVersionMessage(intent: Intent) {

        val download = svc.interpretMessage(ServiceType.DownloadNewVersion, intent)
                as DownloadVersionState?

        LogCat.log { "download version state: $download" }

        download?.let { info ->
            val command: ScreenCommand = when (info) {
                is DownloadVersionState.Finished.Successfully -> {
                    repo.clearUserCredentials()
                    LoginScreenCommand.InstallApk(File(app.cacheDir, "app.apk"))
                }
                is DownloadVersionState.Finished.Failed       -> {
                    showWarning(info.description)
                    LoginScreenCommand.UpdateProgress(null)
                }
                else            -> {
                    LoginScreenCommand.UpdateProgress(getString(info.description), info.progress ?: -1)
                }
            }

            LogCat.log { "download version: $info -> $command" }

            this.command.postValue(command)
        }
    }

    /**
     * migrationFinished runs only after startMigration returns. It marks the migration as ignored
     * and re-evaluates the screen, so the migration step is not shown again.
     */
    fun startMigration() {
        viewModelScope.launch {
            setLoading(true)
            repo.startMigration(MigrationProgressCallback(this@LoginViewModel))
            setLoading(false)
            migrationFinished()
        }
    }

    fun migrationFinished() {
        repo.setIgnoreMigration()
        updateShownScreen()
    }

    fun dictionaryLoadFinished() {
        repo.setIgnoreDictionaryLoad()
        updateShownScreen()
    }

    /**
     * Works like startMigration: the loading indicator wraps the load, and dictionaryLoadFinished
     * then marks the step as done and moves on.
     */
    fun loadDictionary() {
        viewModelScope.launch {
            setLoading(true)
            repo.loadDictionary(DictionaryProgressCallback(this@LoginViewModel))
            setLoading(false)
            dictionaryLoadFinished()
        }
    }

    /**
     * The title is compared without regard to case. Any other message shows the title followed by
     * the body, with prependIndent inserting a newline before the body's lines.
     */
    override fun newRemoteMessage(title: String, body: String?) {
        when {
            title.equals("device activated", true) -> showWarning("Η συσκευή σας έχει ενεργοποιηθεί")
            else                                   -> showWarning(title + body?.prependIndent("\n"))
        }
    }

    internal fun isValidIp(url: String, port: String, extension: String): Boolean {

        if (url.isBlank() || url.toLower().startsWith("http://server") || url.toLower().startsWith("https://server"))
            return false
        if (port.isNotBlank() && (port.toIntOrNull() == null || port.toInt().coerceIn(0, 65535) != port.toInt()))
            return false

        return true
    }

    /**
     * The receivers are unregistered before the repository is disposed, so no broadcast handler
     * reaches the repository after disposal.
     */
    override fun onCleared() {
        super.onCleared()
        updateReceivers(false)
        repo.dispose()
    }
}
