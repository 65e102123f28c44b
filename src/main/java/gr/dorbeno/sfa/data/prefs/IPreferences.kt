/*
 * Declares the app's settings as properties: `val` members can only be read through this
 * interface, while `var` members can also be written by callers. Besides fixed properties it
 * offers keyed access: quick-search indexes per name, generic booleans by setting key, and
 * `resolve` for binding names. Callers can watch changes in two ways: through the `LiveData`
 * properties, or by registering a `SharedPreferences` change listener and later unregistering it.
 */
package gr.dorbeno.sfa.data.prefs

import android.content.SharedPreferences

import androidx.lifecycle.LiveData

import gr.dorbeno.sfa.utils.CategoriesOperator

import java.util.Date

interface IPreferences {

    var printerType: String
    var printer: String
    val detailProductView: Boolean
    val offlineSave: Boolean
    var orderNum: Int
    val serverUrl: String
    var serverExtension: String
    var serverPort: String
    var serverIp: String
    val showSalesChart: Boolean
    var orderBalance: String
    var orderItemsBalance: String
    val showOnlineBalances: Boolean
    var galaxyToken: String?
    val currentVersion: Int
    var openDocsFilterInitialValue: Boolean
    var lastSyncTimeStamp: Long
    var warehouseId: String
    var warehouseName: String
    var displayAllMuBalance: Boolean
    val showWeather: Boolean
    var useNewSync: Boolean
    var collsGoToMain: Boolean
    var docsGoToMain: Boolean
    val autoSaveAfter: Boolean
    var semanticItemMu: String
    val serverTimeout: String
    var snackbarDuration: String
    val configFileDirectory: String
    val appVersion: Int
    var currentShift: String?
    var lastShiftStart: Date
    val user: String?
    var lastUser: String
    var lastPassword: String
    val streamImport: Boolean
    val posTestMode: Boolean
    val pdfFileDirectory: String
    var minSizeRDImage: Int
    var sizeRDImage: String
    var theme: String
    var language: String
    val inTestMode: Boolean
    var firebaseKey: String
    var firebaseKeySent: String
    /** Set when the messaging token changed and the server has not been told yet. */
    var firebaseKeyChanged: Boolean
    /** Whether message fields of detail screens also pop up as toasts. */
    var toastToggle: Boolean
    var searchMode: String
    var customVersion: Int?
    val useSentForOpenDocs: Boolean
    val openDocumentOverflow: Boolean
    var syncStartTimestamp: Long
    var lastSyncDetails: String
    var lastSchemaVersion: Int
    var migratedTo: Int
    /**
     * The quick-search index is kept per name, so reads and writes must pass the same name string
     * to refer to the same entry.
     */
    fun getQuickSearchIdx(name: String): Int
    fun setQuickSearchIdx(name: String, idx: Int)
    var categDocShowhide: Boolean
    var pickItemsMethod: String
    var lastSyncImages: Long
    val useMap: Boolean
    var bcReadInterval: String
    /**
     * Observable counterpart for screens that must react to changes, whereas reading `useMap`
     * gives a single value at the time of the call.
     */
    val useMapLive: LiveData<Boolean>
    val calendarInterval: Int
    val mapRecommendedLayout: String
    val mapAvgDuration: String
    val mapIntermediateTime: String
    var deviceName: String
    val deviceId: String
    var firebaseTopics: Set<String>
    val activeWidgets: List<String>
    val mainWidgetType: String

    val shouldCheckForPOSApp: Boolean
    val companyIdLive: LiveData<String>

    // dynamic variables used to represent valuables needed by users.
    fun resolve(binding: String): String?

    //deviceRegistration
    var companyId: String
    var companyName: String
    var deviceRegistrationStatus: Int

    var companySiteId: String
    var companySiteName: String
    var proposeQuantity: Boolean
    var zeroQtyCollection: Boolean

    var showImages: Boolean
    var hasLoggedIn: Boolean

    var hasCheckedCustomizations: Boolean

    /**
     * Holds a whole `CategoriesOperator` object rather than a primitive, so callers read and write
     * it as one value.
     */
    var lastTreeCategoryOperator: CategoriesOperator
    var cookieTimestamp: Long

    /**
     * Generic access for flags that have no dedicated property, keyed by setting name; the caller
     * supplies the fallback value for `getBoolean`.
     */
    fun getBoolean(setting: String, default: Boolean): Boolean
    fun setBoolean(setting: String, value: Boolean)

    var exVanUse: Boolean
    var exVanLastTransferResult: String?

    var enableReminders: Boolean

    /**
     * Pair each registration with `unregisterOnSharedPreferenceChangeListener`, passing the same
     * listener instance, so that callbacks stop once the owner is done.
     */
    fun registerOnSharedPreferenceChangeListener(prefsListener: SharedPreferences.OnSharedPreferenceChangeListener)
    fun unregisterOnSharedPreferenceChangeListener(prefsListener: SharedPreferences.OnSharedPreferenceChangeListener)
}
