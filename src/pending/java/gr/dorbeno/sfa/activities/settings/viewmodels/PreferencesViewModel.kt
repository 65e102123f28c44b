/*
 * Exposes settings state as read-only LiveData for observers: server address parts, device
 * details, printer choices, version and label text, and visibility flags for debug and dev
 * options. Map-valued streams supply the widget and printer option lists. The functions trigger
 * actions, such as showing errors or licences and clearing or exporting data. Only validatePort
 * returns a value, a Boolean for the given port string.
 */
package gr.dorbeno.sfa.activities.settings.viewmodels

import androidx.lifecycle.LiveData

import gr.dorbeno.sfa.activities.core.CoreViewModel

interface PreferencesViewModel : CoreViewModel {

	val mainScreenWidgets: LiveData<Map<String, String>>

	val serverIp: LiveData<String>
	val serverPort: LiveData<String>
	val serverExtension: LiveData<String>
	val deviceId: LiveData<String>
	val deviceName: LiveData<String>
	val deviceStatus: LiveData<String>
	val printerTypes: LiveData<Map<String, String>>
	val printerType: LiveData<String>
	val printer: LiveData<String>
	val printers: LiveData<Map<String, String>>
	val version: LiveData<String>
	val showDebugOptions: LiveData<Boolean>
	val showDevOptions: LiveData<Boolean>
	val customFilesLabel: LiveData<String>
	val schemaVersionLabel: LiveData<String>

	fun showErrors()
	fun showOnlineLicense()
	fun showOfflineLicense()
	fun validatePort(port: String): Boolean
	fun clearTables()
	fun deleteConfigurationData()
	fun copyDB()
	fun loadDB()
	fun createDB()
	fun exportConfigs()
}
