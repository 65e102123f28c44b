package gr.dorbeno.sfa.activities.settings.viewmodels

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.errors.ErrorsActivity
import gr.dorbeno.sfa.activities.pos.model.POSProvider
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand
import gr.dorbeno.sfa.activities.settings.fragments.SettingsFragment
import gr.dorbeno.sfa.activities.settings.model.CustomSetting
import gr.dorbeno.sfa.app.AppTheme
import gr.dorbeno.sfa.commands.appcommands.MainCommand
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.data.repos.SettingsRepository
import gr.dorbeno.sfa.data.repos.entities.Module
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.toLower
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Backs the settings screens. Each preference key is mapped to its summary, title, value, input
 * type, dropdown entries and change handling, and screens are switched by posting commands for the
 * fragment to act on.
 */
class SettingsViewModel(application: Application, repo: SettingsRepository, runInit: Boolean = true) :
    CoreViewModel<SettingsRepository>(application, repo, runInit), SettingsFragment.SettingsParent {

    //region member variables
    private val keyTheme by lazy { getString(R.string.KEY_APP_THEME) }
    private val keyLanguage by lazy { getString(R.string.KEY_SFA_LANG) }
    private val keyPickItemMethod by lazy { getString(R.string.KEY_PICK_ITEMS_METHOD) }

    //region connection screen keys
    private val keyServerUrl by lazy { getString(R.string.KEY_SERVER_URL) }
    private val keyServerPort by lazy { getString(R.string.KEY_SERVER_PORT) }
    private val keyServerExt by lazy { getString(R.string.KEY_SERVER_EXTENSION) }
    //endregion

    //region printing screen key
    private val keyPrinterType by lazy { getString(R.string.KEY_PRINTER_TYPE) }
    private val keyPrinter by lazy { getString(R.string.KEY_PRINTER) }
    //endregion

    //region operation screen keys
    private val keyRecommendedLayout by lazy { getString(R.string.KEY_RECOMMENDED_LAYOUT) }
    private val keyAvgDuration by lazy { getString(R.string.KEY_AVG_DURATION) }
    private val keyIntermediateTime by lazy { getString(R.string.KEY_INTERMEDIATE_TIME) }
    //endregion

    //region info screen keys
    private val keyDeviceId by lazy { getString(R.string.KEY_DEVICE_ID) }
    private val keyDeviceName by lazy { getString(R.string.KEY_DEVICE_NAME) }
    private val keyEftDevices = "eft_devices"
    private val keyDeviceStatus = "device_status"
    private val keyCurrentVersion = "current_version"
    private val keyCustomVersion = "custom_version"
    private val keyCustomFiles = "custom_files"
    private val keyExportDb = "export_db"
    private val keyImportDb = "import_db"
    private val keyDeleteData by lazy { getString(R.string.KEY_DELETE_DATA) }
    private val keyErrors by lazy { getString(R.string.KEY_ERRORS) }
    //endregion

    //region licence  screen keys
    private val keyLicenseOnline by lazy { getString(R.string.KEY_LICENSE_ONLINE) }
    private val keyLicenseOffline by lazy { getString(R.string.KEY_LICENSE_OFFLINE) }
    //endregion

    //region advanced screen keys
    private val keyClearCache by lazy { getString(R.string.KEY_CLEAR_CACHE) }
    private val keyFirebaseId = "firebase_id"
    private val keySnackBarDur by lazy { getString(R.string.KEY_SNACKBAR_DURATION) }
    private val keyPosTest by lazy { getString(R.string.KEY_POS_TEST) }
    //endregion

    //region documents screen keys
    private val keySales = "allow_sales"
    private val keyCollection = "allow_collection"
    private val keyXVan = "allow_ex_van"
    private val keyMerch = "allow_merch"
    private val keyService = "allow_service"
    private val keyDirPost = "DirectPostOnline"
    private val keyDirPostReceipts = "DirectPostReceiptsOnline"
    private val keyAutoFinSend = "AutoFinDocument"
    //endregion

    //region map widget keys
    private val keyUseMap by lazy { getString(R.string.KEY_USE_MAP) }
    private val keyShowWeather by lazy { getString(R.string.KEY_SHOW_WEATHER) }
    private val keyShowSales by lazy { getString(R.string.KEY_SHOW_SALES) }

    // sales settings screen keys
    private val proposeQuantity by lazy { getString(R.string.PROPOSE_QUANTITY) }

    // collection settings screen keys
    private val docsGoToMain by lazy { getString(R.string.DOCS_GOTO_MAIN) }
    private val collsGoToMain by lazy { getString(R.string.COLLS_GOTO_MAIN) }
    private val displayAllMuBalance by lazy { getString(R.string.DISPLAY_ALL_MU_BALANCE) }
    private val enableReminders by lazy { getString(R.string.ENABLE_REMINDERS) }
    private val zeroQtyCollection by lazy { getString(R.string.ZERO_QTY_COLLECTION) }
    private val keyDetailProductView by lazy { getString(R.string.KEY_DETAIL_PRODUCT_VIEW) }

    // operation settings screen keys
    private val keyOfflineSave by lazy { getString(R.string.KEY_OFFLINE_SAVE) }
    private val keyAutoSaveAfter by lazy { getString(R.string.KEY_AUTO_SAVE_AFTER) }
    private val keyUseSentForOpenDocs by lazy { getString(R.string.KEY_USE_SENT_FOR_OPEN_DOCS) }
    private val keyOnlineBalanceCheck by lazy { getString(R.string.KEY_ONLINE_BALANCES) }
    private val keyBarcodeIntervalTime by lazy { getString(R.string.KEY_BARCODE_INTERVAL_TIME) }
    private val keySearchMode by lazy { getString(R.string.SEARCH_MODE) }
    private val newSync by lazy { getString(R.string.KEY_USE_NEW_SYNC) }
    //endregion

    // extra widgets from user modification.
    private val mainScreenWidgets = mutableListOf<CustomSetting>()
    private var module: Module = Module.None


    // last time version got a click
    private var lastVersionClick: Long = 0

    // number of times version was clicked
    private var timesVersionClick: Int = 0

    // display debug information
    private val _showAdvanced = MutableLiveData(false)
    val showAdvanced: LiveData<Boolean> = _showAdvanced

    //endregion

    //region util methods
    // available printers for dropdown
    private val printers: MutableMap<String, String> = mutableMapOf()

    // available printer types for dropdown
    private val printerTypes: MutableMap<String, String> = mutableMapOf()

    // loaded custom files info
    private var customFiles: String = ""

    /**
     * Loading is switched on before the coroutine starts and off in its finally block, so the
     * spinner clears on both success and failure.
     */
    init {
        setLoading(true, true)
        viewModelScope.launch {
            try {

                // Order matters here. loadExtraWidgets sets module, which getVisibility reads
                // later. The printer maps and customFiles must be filled before the screens read
                // summaries and dropdowns.
                loadExtraWidgets()
                loadPrinterSettings()
                loadCustomFiles()
                // initialize becomes true only when all three loads succeed. Any failure reports
                // the error and shows a message instead.
                initialize.postValue(true)
            } catch (e: Throwable) {
                reportError(e, true)
                displayError(getString("Υπήρξε πρόβλημα κατά την αρχικοποίηση των ρυθμίσεων"))
            } finally {
                setLoading(false)
            }
        }
        // Posted synchronously, before the launched loads finish, so the info screen is requested
        // first. Its summaries may still show the defaults until loading completes.
        command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_info))
    }
    //endregion

    //region preference updaters data
    override fun getInputTypeFor(key: String): Int? {
        return when (key) {
            keyServerPort, keyAvgDuration, keyIntermediateTime -> InputType.TYPE_CLASS_NUMBER
            else -> null
        }
    }

    /**
     * The printer maps are returned as copies made by toMap, so a later reload does not change
     * entries a caller already holds.
     */
    override fun getDropdownEntriesFor(key: String): Map<String, String>? {
        return when {
            key == keyPrinter -> printers.toMap()
            key == keyPrinterType -> printerTypes.toMap()
            key == keyLanguage -> mapOf(
                "el" to "Ελληνικά",
                "en" to "English"
            )
            key == keySearchMode -> mapOf(
                "0" to getString("Σύνθετη"),
                "1" to getString("Περιλαμβάνει")
            )

            key == keyPickItemMethod -> mapOf(
                "AddItemNormal" to getString("Προσθήκη Ειδών"),
                "AddItemPhotoCatalogue" to getString("Φωτοκατάλογος"),
                "AddItemPdf" to getString("PDF Κατάλογος"),
                "AddItemSampling" to getString("Δειγματισμός"),
                "AddItemHistory" to getString("Ιστορικό"),
                "AddItemCollections" to getString("Συλλογές Ειδών"),
                "AddItemCustomer" to getString("Είδη πελάτη")
            )
            // The third layout choice, unassigned tasks, is offered only when the service module
            // value is "1".
            key == keyRecommendedLayout -> {
                if (getValue(keyService) == "1")
                    mapOf(
                        "0" to getString("Επαφές"),
                        "1" to getString("Συναντήσεις"),
                        "2" to getString("Εργασίες χωρίς ανάθεση")
                    )
                else
                    mapOf(
                        "0" to getString("Επαφές"),
                        "1" to getString("Συναντήσεις")
                    )
            }
            else -> null
        }
    }

    override fun getSummary(key: String): String? {
        return when {
            key == keyPrinter -> repo.printer
            key == keyPrinterType -> repo.printerType
            key == keyServerUrl -> repo.serverIp
            key == keyServerPort -> repo.port
            key == keyServerExt -> repo.extension
            key == keyRecommendedLayout -> repo.mapRecommendedLayout
            key == keyAvgDuration -> repo.mapAvgDuration
            key == keyIntermediateTime -> repo.mapIntermediateTime
            key == keySnackBarDur -> repo.snackBarDuration.toString()
            key == keySearchMode -> getString("Λειτουργία αναζήτησης")
            key == keyBarcodeIntervalTime -> getString("Καθυστέρηση ανάγνωσης επόμενου barcode (σε msecs)")
            key == keyErrors -> getString("Σφάλματα")
            key == keyDeviceId -> repo.deviceId
            key == keyDeviceName -> repo.deviceName
            key == keyDeviceStatus -> when (repo.deviceStatus) {
                DeviceStatus.REGISTERED -> getString("Ενεργό")
                DeviceStatus.INACTIVE -> getString("Ανενεργό")
                DeviceStatus.UNREGISTERED -> getString("Μη καταγεγραμμένο")
            }
            key == keyCurrentVersion -> repo.version
            key == keyCustomVersion -> repo.customVersion
            key == keyCustomFiles -> customFiles
            key == keyUseMap -> getString("Εμφάνιση χάρτη")
            key == keyShowWeather -> getString("Εμφάνιση καιρού")
            key == keyShowSales -> getString("Παραγγελίες ανά μήνα")
            key == proposeQuantity -> getString("Πρόταση ποσότητας")
            key == docsGoToMain -> getString("Επιστροφή στην κεντρική οθόνη μετά την επιτυχή αποστολή")
            key == collsGoToMain -> getString("Επιστροφή στην κεντρική οθόνη μετά την επιτυχή αποστολή")
            key == displayAllMuBalance -> getString("Εμφάνιση υπολοίπου")
            key == enableReminders -> getString("Ενεργοποίηση υπενθυμίσεων")
            key == zeroQtyCollection -> getString("Τροποποίηση ποσότητας στα είδη συλλογής")
            key == keyDetailProductView -> getString("Αναλυτική προβολή")
            key == keyAutoFinSend -> getString("Αυτόματη αποστολή εισπράξεων")
            key == keyDirPost -> getString("Απευθείας αποστολή παραγγελιών/τιμολογίων")
            key == keyDirPostReceipts -> getString("Απευθείας αποστολή εισπράξεων")
            key == keyOfflineSave -> getString("Αποθήκευση παραστατικών τοπικά μόνο")
            key == keyAutoSaveAfter -> getString("Αυτόματη αποθήκευση μετά την προσθήκη προϊόντων")
            // permissions
            key == keySales -> getString("Μονάδα πωλήσεων εγκατεστημένη")
            key == keyCollection -> getString("Μονάδα εισπράξεων εγκατεστημένη")
            key == keyXVan -> getString("Μονάδα τιμολόγησης εγκατεστημένη")
            key == keyMerch -> getString("Μονάδα merchandising εγκατεστημένη")
            key == keyService -> getString("Μονάδα υπηρεσιών εγκατεστημένη")
            else -> null
        }
    }

    override fun getTitle(key: String): String? {
        return when {
            key == keyUseSentForOpenDocs -> getString("Χρήση απεσταλμένων εισπράξεων στον υπολογισμό υπολοίπου")
            key == keyOnlineBalanceCheck -> getString("Διαδικτυακός έλεγχος υπολοίπου")
            else -> null
        }
    }

    /**
     * Each value blocks the calling thread in runBlocking until the repository answers. These are
     * read-only flags, reported as "1" or "0".
     */
    override fun getValue(key: String): String? {
        return when (key) {
            keySales -> if (runBlocking { repo.getModule() } == Module.Sales) "1" else "0"
            keyCollection -> if (runBlocking { repo.getModule() } == Module.Collection) "1" else "0"
            keyXVan -> if (runBlocking { repo.allowExVan() }) "1" else "0"
            keyMerch -> if (runBlocking { repo.allowMerch() }) "1" else "0"
            keyService -> if (runBlocking { repo.allowService() }) "1" else "0"
            keyDirPost -> if (runBlocking { repo.enableDirectPost() }) "1" else "0"
            keyDirPostReceipts -> if (runBlocking { repo.enableDirectPostReceipts() }) "1" else "0"
            keyAutoFinSend -> if (runBlocking { repo.enableAutoFinDocSend() }) "1" else "0"
            else -> null
        }
    }

    /**
     * Sales visibility depends on module, which is Module.None until loadExtraWidgets has run.
     */
    override fun getVisibility(key: String): Boolean {
        return when {
            key == keyPosTest -> true
            key == keySales -> module.allow("reports/orders_per_month")
            else -> true
        }
    }
    //endregion

    //region preference changed managers
    override fun preferenceChanged(preference: Preference, newValue: Any?): Boolean {
        // A preference without a key is accepted as is. For the rest, returning false means the
        // new value is not saved, which suits entries that act as buttons.
        val key = preference.key ?: return true
        // basically when a preference has no value expecting a click
        // return false so data not saved in shared preferences
        return when {
            key == keyCurrentVersion -> versionClicked()
            key == keyDeviceId -> {
                shareMessage(repo.deviceId)
                false
            }
            key == keyDeviceName -> {
                shareMessage(repo.deviceName)
                false
            }
            // The snack bar duration is assumed non-null here; a null value throws.
            key == keySnackBarDur -> validateDuration(newValue!!.toString())
            key == keyAvgDuration -> validateTime(
                newValue?.toString(),
                getString("Η παράμετρος χάρτη πρέπει να είναι Θετικός αριθμός (όχι μηδέν) ή κενό")
            )
            key == keyIntermediateTime -> validateTime(
                newValue?.toString(),
                getString("Η παράμετρος χάρτη πρέπει να είναι Θετικός αριθμός (όχι μηδέν) ή κενό")
            )
            key == keyDeviceStatus -> showStatusMessage()
            key == keyServerPort -> validatePort(newValue?.toString())
            key == keyTheme -> updateTheme(newValue?.toString())
            key == keyErrors -> showErrors()
            key == keyLicenseOnline -> showOnlineLicense()
            key == keyLicenseOffline -> showOfflineLicense()
            key == keyClearCache -> deleteCache()
            key == keyDeleteData -> deleteConfigurationData()
            key == keyFirebaseId -> updateFirebaseId()
            key == keyExportDb -> exportDb()
            key == keyImportDb -> importDB()
            // A missing value is treated as "el".
            key == keyLanguage -> languageChanged(newValue?.toString() ?: "el")
            key == keyEftDevices -> showEftDevices()
            else -> true //else continue to use data saved in shared preferences
        }
    }

    /**
     * User clicked on the version number for 7 times.
     * From the 4th click on a message is displayed
     * @return false because there is no value to be saved in shared preferences,
     * unless the advanced options are already shown
     */
    private fun versionClicked(): Boolean {
        // A null LiveData value, or advanced options already shown, returns true so the click is
        // handled as a normal preference change. The counter below only runs while advanced
        // options are hidden.
        if (_showAdvanced.value ?: return true)//just to be sure that has some value
            return true
        // Clicks more than 1000 ms apart restart the count, so the seven clicks must come in quick
        // succession. For example, a pause of 1.2 s after the 5th click makes the next click count
        // as the 1st again.
        if (System.currentTimeMillis() - lastVersionClick > 1000) {
            lastVersionClick = 0
            timesVersionClick = 0
        }
        // The count stops at 7, so extra clicks inside the window keep it at 7 rather than moving
        // past the reveal value.
        if (timesVersionClick < 7) {
            lastVersionClick = System.currentTimeMillis()
            timesVersionClick++
        }
        // On clicks 4, 5 and 6 the toast shows 8 - count, which gives 4, 3 and 2. On the 7th click
        // the advanced options become visible.
        when (timesVersionClick) {
            in 4..6 -> showToast(getString("Πατήστε άλλες %s φορές για να δείξετε τις επιλογές για προχωρημένους", (8 - timesVersionClick).toString()))
            7 -> {
                showToast("")
                _showAdvanced.postValue(true)
            }
            else -> {

            }
        }

        // Returns false so the version entry itself is never written to shared preferences.
        return false
    }

    /**
     * Show information about the status of the device
     * @return always return false because there is no value to be saved in shared preferences
     */
    private fun showStatusMessage(): Boolean {
        val message = when (repo.deviceStatus) {
            DeviceStatus.REGISTERED -> getString("Ενεργό")
            DeviceStatus.INACTIVE -> getString("Ανενεργό")
            DeviceStatus.UNREGISTERED -> getString("Μη καταγεγραμμένο")
        }
        shareMessage(message)
        return false
    }

    /**
     * Validate that the duration given is a non blank number other than zero.
     * @param value
     */
    private fun validateDuration(value: String): Boolean {
        // The isBlank check is needed because isNumeric is true for an empty string, since all()
        // over no characters holds. "0" and "00" are rejected because both parse to 0.
        return value.isNumeric() && !value.isBlank() && value.toIntOrNull() != 0
    }

    /**
     * Validate a language change.
     * Display a dialog stating that application will restart because of the change
     * @param language new language to change to.
     * @return always return true so preference value is saved
     */
    private fun languageChanged(language: String): Boolean {
        // The dialog is requested only for a real change. The value is still saved either way, and
        // the restart happens only after confirmation.
        if (language != repo.language)
            command.postValue(SettingsScreenCommand.AskLanguageChange(language))
        return true
    }

    /**
     * Loads all the available eft pos devices paired from the user.
     * @return always return true
     */
    private fun showEftDevices(): Boolean {
        // The list is built off the calling thread, and the method returns true before it is
        // shown.
        viewModelScope.launch {
            try {
            val list = repo.getProviders().getOrThrow
            val sb = StringBuilder()
            sb.append("Type\t\t Provider\t\t EFT Device\n\n")
            list.forEach {
                sb.append((if (it.isWeb) "WEB" else "APP") + "\t\t ")
                // Any provider other than POSProvider.Viva is labelled NBG.
                sb.append((if (it.provider == POSProvider.Viva) "Viva" else "NBG") + "\t\t\t\t ")
                sb.append(it.description + "\n")
            }
            command.postValue(SettingsScreenCommand.ShowEftDevices(sb.toString()))
            } catch (e: Throwable) {
                reportError(e)
            }
        }
        return true
    }

    /**
     * Restart the application
     */
    private fun restartApp() {
        viewModelScope.launch {
            setLoading(true)
            // The loading indicator is shown for 200 ms before the restart.
            delay(200)
            setLoading(false)
            repo.restartApp(app)
        }
    }

    /**
     * Digits only, with no sign or decimal point, so "-5" and "1.5" fail.
     */
    private fun String.isNumeric(): Boolean {
        return all { char -> char.isDigit() }
    }

    /**
     * Send command for theme change after the new preference is seved.
     * @param value new theme
     * @return always returns true so preference value will be saved
     */
    private fun updateTheme(value: String?): Boolean {
        // A null theme is saved without posting a theme command.
        if (value == null)
            return true
        val theme = AppTheme.fromValue(value)
        command.postValue(SettingsScreenCommand.SetTheme(theme))
        return true
    }

    /**
     * Loads a preference before importing a database
     * First question user if he is sure and then request from activity to provide a file.
     * @return always return false as there is no value to be saved from the shared preferences
     */
    private fun importDB(): Boolean {
        // Only asks for confirmation here. The file picker follows in loadQuestionResult.
        command.postValue(SettingsScreenCommand.ShowLoadQuestionDialog)
        return false
    }

    /**
     * Sends command to repo to export a database and displays relevant message
     */
    private fun exportDb(): Boolean {
        executeRepoAction(
            SettingsViewModelExportDbClosure(repo),
            getString("Η εξαγωγή της βάσης δεδομένων έγινε με επιτυχία, μπορείτε να τη βρείτε στις λήψεις!"),
            getString("Παρουσιάστηκε πρόβλημα κατά την εξαγωγή της βάσης δεδομένων σας")
        )
        return false
    }

    /**
     * Validate the given port value. Must be between 0 and 65535.
     * @return true if port value is null or blank or a valid number between 0 and 65535.
     */
    private fun validatePort(port: String?): Boolean {
        if (port.isNullOrBlank())
            return true
        val portNumber = port.toIntOrNull()
        // coerceIn leaves portNumber unchanged only when it lies in 0..65535. For example, 70000
        // coerces to 65535 and fails, while "" is accepted earlier as empty.
        if (portNumber == null || portNumber.coerceIn(0, 65535) != portNumber) {
            reportError("Η θύρα πρέπει να έχει θετική ακέραια τιμή ή να είναι κενή")
            return false
        } else
            return true
    }

    /**
     * Validate a time given.
     * @param time time delay in msecs as a string variable.
     * @param errorMsg optional. Message to be used in case the time given is not valid
     * @return true if time is null or a valid number greater than 0
     */
    private fun validateTime(
        time: String?,
        errorMsg: String = getString("Η ώρα πρέπει να είναι Θετικός αριθμός ή κενό")
    ): Boolean {
        if (time.isNullOrBlank())
            return true
        // Parsed as Long, so values past the Int range are still accepted. Zero and negatives such
        // as "-5" are rejected.
        val millis = time.toLongOrNull()
        if (millis == null || millis <= 0L) {
            reportError(errorMsg)
            return false
        }
        return true
    }

    /**
     * Send command for deleting configuration data
     * @return always returns false because no change is made to preference value
     */
    private fun deleteConfigurationData(): Boolean {
        command.postValue(SettingsScreenCommand.ShowConfigurationDeleteWarning)
        return false
    }

    /**
     * Navigate user to a new Activity. Show the errors generated from the application
     * @return always returns false
     */
    private fun showErrors(): Boolean {
        command.postValue(ScreenCommand.StartActivity(ErrorsActivity::class.java))
        return false
    }

    /**
     * Navigate user to the online license terms.
     * @return always return false
     */
    private fun showOnlineLicense(): Boolean {
        try {
            val url = getString(R.string.license_terms_pdf_url)
            command.postValue(ScreenCommand.StartIntent(false, SettingsViewModelShowOnlineLicenseClosure(url)))
        } catch (e: Throwable) {
            showWarning("Error while loading license url, please try again")
        }
        return false
    }

    /**
     * Navigate user to an internal pdf file with the license.
     * @return always return false
     */
    private fun showOfflineLicense(): Boolean {
        viewModelScope.launch {
            setLoading(true)
            try {
                val uri = repo.loadLicenseUri().getOrThrow
                val target = Intent(Intent.ACTION_VIEW)
                target.setDataAndType(uri, "application/pdf")
                // FLAG_GRANT_READ_URI_PERMISSION lets the external PDF viewer read the uri.
                // NO_HISTORY keeps the viewer out of the back stack.
                target.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                command.postValue(ScreenCommand.StartIntent(false, SettingsViewModelShowOfflineLicenseClosure1x1(target)))
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }

        return false
    }

    /**
     * Request from repo to delete the files and directories that are stored in the Cache directory.
     * @return always return false
     */
    private fun deleteCache(): Boolean {
        viewModelScope.launch {
            try {
                repo.deleteCacheDir().getOrThrow
            } catch (e: Throwable) {
                reportError(e)
            }
        }
        return false
    }

    /**
     * Tries to update the firebase connection with a new key and displays a message if error occurs
     * @return always returns false
     */
    private fun updateFirebaseId(): Boolean {
        viewModelScope.launch {
            val result = repo.sendFirebaseKey(true)
            if (result.hasError) {
                showWarning("There was a problem while updating the firebase key\n${result.errorMessage}")
            }
        }
        return false
    }

    /**
     * Executes a given action from repo and displays a message on success
     * In any other state an error message is displayed to the user.
     * @param action Repo action to be executed
     * @param successMessage Message to be displayed to the user in case of success
     * @param errorMessage Error message to be displayed on error. Will be combined with repo error
     */
    private fun executeRepoAction(
        action: suspend () -> Result<Unit>,
        successMessage: String,
        errorMessage: String
    ) {
        // Runs on the io dispatcher, so the action and the messages run off the main thread.
        viewModelScope.launch(dispatchers.io) {
            setLoading(true)
            val result = action()
            if (result.hasError)
                reportError(result.getError(errorMessage))
            else
                showMessage(successMessage)
            setLoading(false)
        }
    }

    /**
     * Result if user want go further with the database import
     * @param accepted True to proceed with the change
     */
    fun loadQuestionResult(accepted: Boolean) {
        if (accepted)
            command.postValue(SettingsScreenCommand.SelectFileToLoad)
    }

    /**
     * Called when activity can not open an Intent request. Usually intent with data for file manager.
     * @param throwable
     * Throwable from activity.
     */
    fun noFileManagerFound(throwable: Throwable) {
        showWarning("Παρακαλώ εγκαταστήστε ένα πρόγραμμα διαχείρισης αρχείων")
        viewModelScope.launch {
            repo.logError(throwable)
        }
    }

    /**
     * Tries to restore the database from a certain path
     * @param path The path that contains the database
     */
    fun restoreDatabase(path: String) {
        viewModelScope.launch(dispatchers.io) {
            val result = repo.importDatabase(path)
            if (result.hasError)
                reportError(result.getError(getString("Παρουσιάστηκε πρόβλημα κατά την αντιγραφή της βάσης δεδομένων")))
            else
                showMessage(getString("Η βάση δεδομένων αντιγράφτηκε"))
        }
    }

    /**
     * Result if user want go further for the clear configuration process
     * @param accepted True to proceed with the clear
     */
    fun clearConfigResult(accepted: Boolean) {
        if (accepted) {
            // setLoading(false) sits in finally, so the indicator clears even if clearConfigFiles
            // throws.
            viewModelScope.launch(dispatchers.io) {
                setLoading(true)
                try {
                    val result = repo.clearConfigFiles()
                    if (result.hasError)
                        reportError(result.getError(getString("Υπήρξε πρόβλημα κατά τη διαγραφή αρχείων")))
                    else
                        command.postValue(SettingsScreenCommand.ShowConfigurationDeleteSuccess)
                } finally {
                    setLoading(false)
                }
            }
        }
    }
    //endregion

    //region public methods
    private val _initialized = MutableLiveData<Boolean>()
    override val initialize: MutableLiveData<Boolean> = _initialized

    /**
     * Returns false for unknown ids so the caller can handle them. Returns true once a screen
     * command is posted.
     */
    fun menuItemSelected(itemId: Int): Boolean {
        when (itemId) {
            R.id.advanced -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_advanced))
            R.id.collections -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_collections))
            R.id.connection -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_connection))
            R.id.documents -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_documents))
            R.id.info -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_info))
            R.id.licence -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_licence))
            // The main screen is the only screen that receives the dynamically loaded widget
            // checkboxes.
            R.id.main_screen -> command.postValue(
                SettingsScreenCommand.ShowSetting(
                    R.xml.settings_main_screen,
                    mainScreenWidgets
                )
            )
            R.id.map -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_map))
            R.id.operation -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_operation))
            R.id.printer -> command.postValue(SettingsScreenCommand.ShowSetting(R.xml.settings_printer))
            else -> return false
        }
        return true
    }
    //endregion

    //region initialization methods
    /**
     * Load the widgets that might be added or removed by the user from the main screen
     */
    private suspend fun loadExtraWidgets() {
        withContext(dispatchers.io) {
            // If the loaded command is not a MainCommand, the method returns early, module stays
            // Module.None and no widgets are added. A failed load throws to init.
            val command = repo.loadCommand("anew/main_screen/main_screen.vwd").getOrThrow as? MainCommand ?: return@withContext

            val base = getString(R.string.KEY_WIDGET)
            module = repo.getModule()
            // Only widgets whose file the module allows are kept. Each key is "<KEY_WIDGET>_<id>",
            // and the summary serves as the default value.
            mainScreenWidgets.addAll(command.widgets
                .filter { module.allow(it.file) }
                .map { CustomSetting.Check(key = "${base}_${it.id}", title = it.title, default = it.summary) })
        }
    }

    /**
     * Loads the available printers
     */
    private suspend fun loadPrinterSettings() {
        // Both stages collect into local maps, and errors are gathered in message so the second
        // stage still runs after the first fails.
        var message: String? = null
        val types = mutableMapOf<String, String>()
        val devices = mutableMapOf<String, String>()
        try {
            try {
                val setting = repo.loadPrintSettings(true, "anew/printing/settings.xml").getOrNull()
                // The empty key stands for the "none" choice and is always first in each dropdown.
                types[""] = getString("Χωρίς")
                setting?.forEach {
                    val (name) = it
                    types[name.toLower()] = name
                }
            } catch (e: Exception) {
                message = e.message
            }
            try {
                devices[""] = getString("Χωρίς")
                if (repo.inDebugMode) {
                    // The "release" key is offered only in debug mode.
                    devices["release"] = "Debug Printing"
                }
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter != null) {
                    val pairedDevices = adapter.bondedDevices
                    pairedDevices.forEach {
                        // Paired devices are keyed by Bluetooth address, so two devices with the
                        // same name stay distinct.
                        devices[it.address] =
                            "${it.name}(${it.address})"
                    }
                } else {
                    // A missing adapter shows a warning but is not an error, so the printer lists
                    // are still replaced.
                    showWarning("Δεν βρέθηκε Bluetooth στη συσκευή")
                }
            } catch (e: Exception) {
                message = if (message == null)
                    e.message
                else message + "\r\n" + e.message
            }
        } finally {
            // The printer maps are replaced only when both stages succeeded. Otherwise the
            // previous contents remain and the combined messages are reported.
            if (message != null) {
                reportError(message)
            } else {
                printerTypes.clear()
                printerTypes.putAll(types)
                printers.clear()
                printers.putAll(devices)
            }
        }
    }

    /**
     * Loads from the repo the number of the custom files that are loaded
     */
    private suspend fun loadCustomFiles() {
        val result = repo.getCustomFiles()
        // "? - ?" is shown when the count cannot be read. Otherwise both numbers are truncated
        // with toInt, so 3.0 and 5.0 display as "3 - 5".
        customFiles = if (result.hasError) {
            "? - ?"
        } else {
            val files = result.value
            "${files.first.toInt()} - ${files.second.toInt()}"
        }
    }
    //endregion

    override fun onCleared() {
        super.onCleared()
        // The repository is disposed together with this view model, so it must not be used after
        // onCleared.
        repo.dispose()
    }

    //region confirmation methods
    /**
     * Used when user confirmed a language change
     */
    fun confirmedLanguageChange(language: String) {
        // The translator is reset before the language is stored and the app restarts, so cached
        // text is not reused in the new language.
        translator.reset()
        repo.updateLanguage(language)
        restartApp()
    }

    /**
     * Used when user confirmed the application settings reset
     */
    fun confirmedConfigDelete() {
        repo.restartApp(app)
    }
    //endregion
}
