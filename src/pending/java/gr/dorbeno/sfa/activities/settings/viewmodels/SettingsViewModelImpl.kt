/*
 * Backs a settings screen by copying stored preferences, device details and printer choices from
 * the SettingsRepository into LiveData fields the screen observes. On construction it registers a
 * preference-change listener and, unless told not to, fills every field once. Later edits to the
 * server or printer keys refresh only the matching field. Database, configuration and license
 * actions run in viewModelScope, toggle loading and report results through showMessage,
 * reportError or screen commands. Dialog flows are split into a request method that posts a
 * command and a result method the screen calls back with the user's answer.
 */
package gr.dorbeno.sfa.activities.settings.viewmodels

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreViewModelImpl
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.MainCommand
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.data.repos.SettingsRepository
import gr.dorbeno.sfa.printing.Printer
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.exceptions.ExceptionsScreen
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import gr.dorbeno.sfa.utils.files.FileUtils

import java.io.IOException

import kotlinx.coroutines.launch

class SettingsViewModelImpl(
    application: Application,
    repo: SettingsRepository,
    dispatchers: IDispatchers,
    runInit: Boolean = true) :
    CoreViewModelImpl<SettingsRepository>(application, repo, dispatchers),
    SettingsViewModel, PreferencesViewModel {

    override val serverIp = MutableLiveData<String>()
    override val serverPort = MutableLiveData<String>()
    override val serverExtension = MutableLiveData<String>()
    override val printer = MutableLiveData<String>()
    override val printerType = MutableLiveData<String>()
    override val deviceId = MutableLiveData<String>()
    override val deviceName = MutableLiveData<String>()
    override val deviceStatus = MutableLiveData<String>()
    override val version = MutableLiveData<String>()
    override val schemaVersionLabel = MutableLiveData<String>()
    override val customFilesLabel = MutableLiveData<String>()

    override val showDevOptions = MutableLiveData<Boolean>()
    override val showDebugOptions = MutableLiveData<Boolean>()
    override val mainScreenWidgets = MutableLiveData<Map<String, String>>(emptyMap())
    override val printerTypes = MutableLiveData<Map<String, String>>(emptyMap())
    override val printers = MutableLiveData<Map<String, String>>(emptyMap())

    /**
     * Preference keys resolved from resources. They are declared above init, so they are already
     * set when the listener registered there compares incoming keys against them.
     */
    private val SERVER_URL = getString(R.string.KEY_SERVER_URL)
    private val SERVER_PORT = getString(R.string.KEY_SERVER_PORT)
    private val SERVER_EXTENSION = getString(R.string.KEY_SERVER_EXTENSION)
    private val PRINTER_TYPE = getString(R.string.KEY_PRINTER_TYPE)
    private val PRINTER = getString(R.string.KEY_PRINTER)

    init {
        repo.setOnPreferencesChanged(::updateViewSummaries)
        initialize(runInit)
    }

    /**
     * Tests can pass run = false to build the object without touching files, Bluetooth or the
     * repository. loadWidgets only launches a coroutine, so loading can go back to false before
     * the widget map arrives.
     */
    @VisibleForTesting
    internal fun initialize(run: Boolean) {
        if (run) {
            loading.postValue(true)
            try {
                loadWidgets()
                loadPrinterSettings()
                initViewSummaries()
            }
            finally {
                loading.postValue(false)
            }
        }
    }

    /**
     * Posts every summary field once from the repository. The when over DeviceStatus covers all
     * three states and turns each into a localized label.
     */
    private fun initViewSummaries() {
        serverIp.postValue(repo.serverIp)
        serverPort.postValue(repo.port)
        serverExtension.postValue(repo.extension)
        printer.postValue(repo.printer)
        printerType.postValue(repo.printerType)
        deviceId.postValue(repo.deviceId)
        deviceName.postValue(repo.deviceName)
        val status = when(repo.deviceStatus) {
            DeviceStatus.REGISTERED -> getString(R.string.active)
            DeviceStatus.INACTIVE -> getString(R.string.inactive)
            DeviceStatus.UNREGISTERED -> getString(R.string.unregistered)
        }
        deviceStatus.postValue(status)
        version.postValue(repo.version)
        showDevOptions.postValue(repo.inDevMode)
        showDebugOptions.postValue(repo.inDebugMode)
        schemaVersionLabel.postValue(repo.schemaVersion)
        customFilesLabel.postValue(repo.customFiles)
    }

    /**
     * Listener for preference edits. Only the five server and printer keys refresh a field, and
     * each re-reads the repository rather than the preferences argument. Any other key is ignored.
     */
    private fun updateViewSummaries(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            SERVER_URL -> serverIp.postValue(repo.serverIp)
            SERVER_PORT -> serverPort.postValue(repo.port)
            SERVER_EXTENSION -> serverExtension.postValue(repo.extension)
            PRINTER -> printer.postValue(repo.printer)
            PRINTER_TYPE -> printerType.postValue(repo.printerType)
        }
    }


    /**
     * Does nothing if widgets were already loaded. Otherwise it reads the main-screen definition
     * on the IO dispatcher. Each key is the KEY_WIDGET string, an underscore and the widget id, so
     * widget 7 gives "<KEY_WIDGET>_7". If the command is not a MainCommand, the map stays empty.
     */
    internal fun loadWidgets() {
        if (mainScreenWidgets.value?.isNotEmpty() == true) return
        viewModelScope.launch(dispatchers.IO) {
            try {
                val command = CommandFactory.getInstance().createCommand("anew/main_screen/main_screen.vwd", null) as? MainCommand
                        ?: return@launch
                mainScreenWidgets.postValue(command.mWidgets.associate {
                    "${getString(R.string.KEY_WIDGET)}_${it.id}" to it.title
                })
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    override fun noFileManagerFound(throwable: Throwable) {
        showWarning(R.string.error_no_file_manager)
    }

    /**
     * A null or failed restore falls back to the generic copy-error text when the Result carries
     * no message of its own.
     */
    override fun restoreDatabase(path: String?) {
        viewModelScope.launch(dispatchers.IO) {
            val result = repo.restoreDatabase(path)
            if (result.hasError) {
                reportError(result.getError(getString(R.string.database_copy_error)))
            }
            else {
                showMessage("Database loaded successfully")
            }
        }
    }

    /**
     * Runs on the calling thread and assigns with .value, so it must be called on the main thread.
     * The two try blocks are independent: a missing settings file still lets the Bluetooth list
     * load, and the reverse. Both maps are published even after a failure, each holding at least
     * the "" entry for the "without" option.
     */
    @VisibleForTesting
    internal fun loadPrinterSettings() {
        val printerTypes = mutableMapOf<String, String>()
        val printers = mutableMapOf<String, String>()
        var error: String? = null
        try {
            val xml = FileUtils.readConfigFile("anew/printing/settings.xml")
                    ?: throw Exception(getString(R.string.error_reading_printer_settings))
            val printingSettings = Printer.xmlToSettings(xml)

            // The empty key stands for no printer type. Types are keyed by their lowercased name
            // and shown with the original name.
            printerTypes[""] = getString(R.string.without)
            printingSettings.forEach {
                printerTypes[it.name.toLower()] = it.name
            }
        }
        catch (e: Exception) {
            error = e.message
        }
        try {
            printers[""] = getString(R.string.without)
            // In debug mode a "release" entry labelled Debug Printing is added before the paired
            // devices.
            if (repo.inDebugMode) {
                printers["release"] = "Debug Printing"
            }
            val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw Exception(getString(R.string.error_no_bluetooth_adapter))
            // Paired devices are keyed by Bluetooth address and shown as name(address).
            adapter.bondedDevices.forEach {
                printers[it.address] = "${it.name}(${it.address})"
            }
        }
        catch (e: Exception) {
            // When both blocks fail, the messages are joined with CRLF, giving "msg1\r\nmsg2", and
            // reported once.
            error = if (error == null) e.message else "$error\r\n${e.message}"
        }
        error?.let {
            reportError(it)
        }
        this.printerTypes.value = printerTypes
        this.printers.value = printers
    }

    /**
     * The three database actions share executeRepoAction. Each passes a repository closure plus
     * its own success and failure texts.
     */
    override fun clearTables() = executeRepoAction(SettingsViewModelImplClearTablesClosure(repo), getString(R.string.tables_cleared_successfully), getString(R.string.table_clear_error))

    override fun createDB() = executeRepoAction(SettingsViewModelImplCreateDBClosure(repo), getString(R.string.database_created), getString(R.string.database_creation_error))

    override fun copyDB() = executeRepoAction(SettingsViewModelImplCopyDBClosure(repo), getString(R.string.database_copied), getString(R.string.database_copy_error))

    /**
     * First step of loading a database. The screen shows a question and answers through
     * loadQuestionResult, which opens a chooser only when accepted.
     */
    override fun loadDB() {
        command.postValue(SettingsScreenCommand.ShowLoadQuestionDialog())
    }

    override fun loadQuestionResult(accepted: Boolean) {
        if (accepted) {
            command.postValue(SettingsScreenCommand.StartChooseActivity())
        }
    }

    override fun deleteConfigurationData() {
        command.postValue(SettingsScreenCommand.ShowConfigurationDeleteWarning())
    }

    /**
     * Runs after the delete warning. On success the screen shows a success notice, and
     * confirmedConfigDelete then restarts the application.
     */
    override fun clearConfigResult(accepted: Boolean) {
        if(accepted){
            viewModelScope.launch(dispatchers.IO) {
                loading.postValue(true)
                val result = repo.clearConfigFiles()
                if (result.hasError) {
                    reportError(result.getError(getString(R.string.error_deleting_file)))
                }
                else {
                    command.postValue(SettingsScreenCommand.ShowConfigurationDeleteSuccess())
                }
                loading.postValue(false)
            }
        }
    }

    override fun confirmedConfigDelete() {
        repo.restartApplication()
    }

    /**
     * An empty or null port counts as valid. Text that is not an integer is rejected. coerceIn
     * catches out-of-range values: "70000" coerces to 65535 and "-1" to 0, neither equals the
     * input, so both return false with the same message.
     */
    override fun validatePort(port: String?): Boolean {
        if (port == null || port.isBlank()) {
            return true
        }

        val force = port.toIntOrNull()
        if (force == null) {
            reportError(getString(R.string.non_integer_port))
            return false
        }

        if (force.coerceIn(0, 65535) != force) {
            reportError(getString(R.string.non_integer_port))
            return false
        }
        return true
    }

    override fun showErrors() {
        command.postValue(ScreenCommand.StartActivity(ExceptionsScreen::class.java))
    }

    override fun exportConfigs() {
        loading.postValue(true)
        viewModelScope.launch {
            try {
                // The file name is DeviceConfigs_ followed by a yyyyMMddHHmmss timestamp and .zip,
                // so repeated exports in different seconds get distinct names.
                val date: String = DateFormatCacher.getFastDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())
                val exportDate = "DeviceConfigs_$date.zip"

                val result = repo.exportConfigs(exportDate)

                // Both outcomes are posted to error, so the success text is shown through the same
                // channel as failures.
                if (result.hasError){
                    error.postValue(result.errorMessage)
                }else{
                    error.postValue(getString(R.string.export_successful))
                }
            }finally {
                loading.postValue(false)
            }
        }
    }

    override fun showOnlineLicense() {
        // Any Throwable while reading the URL or posting the intent becomes a warning, not a
        // crash.
        try {
            val pdf: String = getString(R.string.license_terms_pdf_url)
            command.postValue(ScreenCommand.StartIntent(SettingsViewModelImplShowOnlineLicenseClosure(pdf)))
        }catch (e: Throwable) {
            showWarning("Error while loading license url, please try again")
        }

    }

    override fun showOfflineLicense() {
        viewModelScope.launch {
            loading.postValue(true)
            try {
                val result = repo.loadLicenseUri()
                // getOrThrow raises on a failed Result, sending the failure to the catch block,
                // which reports it. The finally block clears loading in both cases.
                val uri = result.getOrThrow
                command.postValue(ScreenCommand.StartIntent(SettingsViewModelImplShowOfflineLicenseClosure1x1(uri)))
            }catch (e: Throwable){
                reportError(e)
            }finally {
                loading.postValue(false)
            }
        }
    }

    /**
     * Shared runner for repository actions on the IO dispatcher. It sets loading, awaits the
     * action, shows either the success text or the Result's error with errorMessage as fallback,
     * then clears loading.
     */
    private fun executeRepoAction(action: suspend () -> Result<Unit>, successMessage: String, errorMessage: String) {
        viewModelScope.launch(dispatchers.IO) {
            loading.postValue(true)
            val result = action()
            if (result.hasError) {
                reportError(result.getError(errorMessage))
            } else {
                showMessage(successMessage)
            }
            loading.postValue(false)
        }
    }
}
