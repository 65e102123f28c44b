/*
 * Stores the app's settings, login state, sync markers and per-user flags in Android
 * SharedPreferences and exposes each as a typed property. The key strings are read from string
 * resources when the object is built, and every accessor reads or writes the preference file
 * directly. Setters use the androidx edit extension, which applies each change asynchronously. The
 * init block is the only place that commits synchronously. The init block also registers this
 * object as a change listener, so companyIdLive and useMapLive are refreshed whenever their keys
 * change, whoever writes them. resolve looks values up by loosely written key text, and init uses
 * it to decide which defaults to seed.
 */
package gr.dorbeno.sfa.data.prefs

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.utils.CategoriesOperator
import gr.dorbeno.sfa.utils.toLower
import java.util.Date
import java.util.Locale

/**
 * With name null the app-wide default preference file is used, otherwise a private file of that
 * name; initKeys seeds missing defaults once at construction.
 */
class AppPreferences(context: Context, name: String? = null, initKeys:Boolean = false) : IPreferences, SharedPreferences.OnSharedPreferenceChangeListener {
    private val preferences: SharedPreferences = if (name == null) PreferenceManager.getDefaultSharedPreferences(context) else context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Both directory names come from the companion constants, so every instance reports the same
     * values.
     */
    override val configFileDirectory = CONFIG_FILES_DIRECTORY
    override val pdfFileDirectory = PDF_FILES_DIRECTORY
    /**
     * Each key is the text of a string resource, read once here, and that text is the literal key
     * written to the file. Changing a resource string orphans values already stored under the old
     * text.
     */
    private val SERVER_URL = context.getString(R.string.KEY_SERVER_URL)
    private val SERVER_PORT = context.getString(R.string.KEY_SERVER_PORT)
    private val SERVER_EXTENSION = context.getString(R.string.KEY_SERVER_EXTENSION)
    private val SERVER_TIMEOUT = context.getString(R.string.KEY_SERVER_TIMEOUT)
    private val USE_MAP = context.getString(R.string.KEY_USE_MAP)
    private val MAIN_WIDGET = context.getString(R.string.KEY_MAIN_WIDGET)
    private val CALENDAR_INTERVAL = context.getString(R.string.KEY_CALENDAR_INTERVAL)
    private val ORDER_BALANCE_TYPE = context.getString(R.string.ORDER_BALANCE)
    private val PICK_ITEMS_METHOD = context.getString(R.string.KEY_PICK_ITEMS_METHOD)
    private val BC_READ_INTERVAL = context.getString(R.string.KEY_BARCODE_INTERVAL_TIME)
    private val SEARCH_MODE = context.getString(R.string.SEARCH_MODE)
    private val SHOW_WEATHER = context.getString(R.string.KEY_SHOW_WEATHER)
    private val SHOW_SALES = context.getString(R.string.KEY_SHOW_SALES)
    private val PRINTER_TYPE = context.getString(R.string.KEY_PRINTER_TYPE)
    private val PRINTER = context.getString(R.string.KEY_PRINTER)
    private val APP_THEME = context.getString(R.string.KEY_APP_THEME)
    private val APP_LANG = context.getString(R.string.KEY_SFA_LANG)
    private val WIDGET = context.getString(R.string.KEY_WIDGET)
    private val DEVICE_NAME = context.getString(R.string.KEY_DEVICE_NAME)
    private val DEVICE_ID = context.getString(R.string.KEY_DEVICE_ID)
    private val COMPANY_ID = context.getString(R.string.KEY_COMPANY_ID)
    private val COMPANY_NAME = context.getString(R.string.KEY_COMPANY_NAME)
    private val COMPANY_SITE_ID = context.getString(R.string.KEY_COMPANY_SITE_ID)
    private val COMPANY_SITE_NAME = context.getString(R.string.KEY_COMPANY_SITE_NAME)
    private val ORDER_NUM = context.getString(R.string.KEY_ORDER_NUM)
    private val WAREHOUSE_ID = context.getString(R.string.KEY_WAREHOUSE_ID)
    private val WAREHOUSE_NAME = context.getString(R.string.KEY_WAREHOUSE_NAME)
    private val LAST_SCHEMA_VERSION = context.getString(R.string.KEY_LAST_SCHEMA_VERSION)
    private val EX_VAN_USE = context.getString(R.string.KEY_EX_VAN_USE)
    private val EX_VAN_TRANSFER = context.getString(R.string.KEY_EX_VAN_TRANSFER)
    private val GLX_TOKEN = context.getString(R.string.KEY_GLX_TOKEN)
    private val LAST_USERNAME = context.getString(R.string.KEY_LAST_USERNAME)
    private val LAST_PASSWORD = context.getString(R.string.KEY_LAST_PASSWORD)
    private val COOKIE_TIMESTAMP = context.getString(R.string.KEY_COOKIE_TIMESTAMP)
    private val LAST_SYNC_TIMESTAMP = context.getString(R.string.KEY_LAST_SYNC_TIMESTAMP)
    private val LAST_SYNC_DETAILS = context.getString(R.string.KEY_LAST_SYNC_DETAILS)
    private val CUSTOM_VERSION = context.getString(R.string.KEY_CUSTOM_VERSION)
    private val SYNC_START_TIMESTAMP = context.getString(R.string.KEY_SYNC_START_TIMESTAMP)
    private val LAST_SYNC_IMAGES = context.getString(R.string.KEY_LAST_SYNC_IMAGES)
    private val USE_NEW_SYNC = context.getString(R.string.KEY_USE_NEW_SYNC)
    private val HAS_LOGGED_IN = context.getString(R.string.KEY_HAS_LOGGED_IN)
    private val DEVICE_REGISTRATION_STATUS = context.getString(R.string.KEY_DEVICE_REGISTRATION_STATUS)
    private val SHOW_IMAGES = context.getString(R.string.KEY_SHOW_IMAGES)
    private val CHECKED_CUSTOMIZATION = context.getString(R.string.KEY_CHECKED_CUSTOMIZATION)
    private val LAST_CATEGORIES_OPERATOR = context.getString(R.string.KEY_LAST_CATEGORIES_OPERATOR)
    private val QUICK_SEARCH_INDEX = context.getString(R.string.KEY_QUICK_SEARCH_INDEX)
    private val CATEGORY_DOC_SHOW_HIDE = context.getString(R.string.CATEG_DOC_SHOW_HIDE)
    private val MEMORY_IMPORT = context.getString(R.string.KEY_STREAM_IMPORT)
    private val FIREBASE_TOPICS = context.getString(R.string.FIREBASE_TOPICS)
    private val FIREBASE_KEY = context.getString(R.string.KEY_FIREBASE)
    private val FIREBASE_KEY_SENT = context.getString(R.string.KEY_FIREBASE_SENT)
    private val FIREBASE_KEY_CHANGED = context.getString(R.string.KEY_FIREBASE_CHANGED)
    private val TOAST_TOGGLE = context.getString(R.string.KEY_TOAST_TOGGLE)
    private val DISPLAY_ALL_MU_BALANCE = context.getString(R.string.DISPLAY_ALL_MU_BALANCE)
    private val ENABLE_REMINDERS = context.getString(R.string.ENABLE_REMINDERS)
    private val SEMANTIC_ITEM_MU = context.getString(R.string.SEMANTIC_ITEM_MU)
    private val PROPOSE_QUANTITY = context.getString(R.string.PROPOSE_QUANTITY)
    private val DOCS_GOTO_MAIN = context.getString(R.string.DOCS_GOTO_MAIN)
    private val COLLS_GOTO_MAIN = context.getString(R.string.COLLS_GOTO_MAIN)
    private val ZERO_QTY_COLLECTION = context.getString(R.string.ZERO_QTY_COLLECTION)
    private val DETAIL_PRODUCT_VIEW = context.getString(R.string.KEY_DETAIL_PRODUCT_VIEW)
    private val OFFLINE_SAVE = context.getString(R.string.KEY_OFFLINE_SAVE)
    private val SIZE_OF_RELATED_DOC = context.getString(R.string.SIZE_OF_RELATEDDOC)
    private val IN_TEST_MODE = context.getString(R.string.KEY_TEST_MODE)
    private val POS_TEST = context.getString(R.string.KEY_POS_TEST)
    private val NUMERIC_MIN_SIZE_OF_RELATED_DOC = context.getString(R.string.NUMERIC_MIN_SIZE_OF_RELATEDDOC)
    private val MAP_RECOMMENDED_LAYOUT = context.getString(R.string.KEY_RECOMMENDED_LAYOUT)
    private val MAP_AVG_DURATION = context.getString(R.string.KEY_AVG_DURATION)
    private val MAP_INTERMEDIATE_TIME = context.getString(R.string.KEY_INTERMEDIATE_TIME)
    private val AUTO_SAVE_AFTER = context.getString(R.string.KEY_AUTO_SAVE_AFTER)
    private val LAST_SHIFT = context.getString(R.string.KEY_LAST_SHIFT)
    private val LAST_SHIFT_START = context.getString(R.string.KEY_LAST_SHIFT_START)
    private val SNACK_BAR_DURATION = context.getString(R.string.KEY_SNACKBAR_DURATION)
    private val INITIAL_OPEN_DOCS_CUST_VALUE = context.getString(R.string.KEY_INITIAL_OPEN_DOCS_CUST_VALUE)
    private val USE_SENT_FOR_OPEN_DOCS = context.getString(R.string.KEY_USE_SENT_FOR_OPEN_DOCS)
    private val OPEN_DOCUMENT_OVERFLOW = context.getString(R.string.KEY_OPEN_DOCUMENT_OVERFLOW)
    private val USE_ONLINE_BALANCES = context.getString(R.string.KEY_ONLINE_BALANCES)
    private val MIGRATED_TO = context.getString(R.string.KEY_MIGRATED_TO)
    private val CHECK_POS_APP = context.getString(R.string.KEY_CHECK_POS_APP)
    private val ORDER_ITEMS_BALANCE = context.getString(R.string.ORDER_ITEMS_BALANCE)
    /**
     * The two per-user keys, normalized the same way resolve normalizes a binding (underscores
     * dropped, lower case), so resolve can tell when it must append the current user.
     */
    private val USER_SPECIFIC_KEYS = listOf(EX_VAN_USE, EX_VAN_TRANSFER).map { it.replace("_", "").toLower() }

    /**
     * Only two settings have observable mirrors. They are filled at construction and updated from
     * onSharedPreferenceChanged.
     */
    override val useMapLive : MutableLiveData<Boolean> = MutableLiveData()
    override val companyIdLive : MutableLiveData<String> = MutableLiveData()

    /**
     * These steps depend on declaration order. The key fields, USER_SPECIFIC_KEYS and both
     * LiveData fields are declared above this block, so they are already set when useMap,
     * companyId and resolve run here. A property moved below the block would still be unset at
     * this point.
     */
    init {
        // postValue delivers the value on the main thread later, so observers see the stored
        // values even when the object is built off the main thread.
        useMapLive.postValue(useMap)
        companyIdLive.postValue(companyId)
        // Registration comes after the initial posts, so later writes to COMPANY_ID or USE_MAP
        // reach the LiveData through the listener.
        preferences.registerOnSharedPreferenceChangeListener(this)
        if (initKeys) {
            // All defaults go into one editor and are written with commit(), which is synchronous,
            // so the seeded values are on disk before the constructor returns.
            preferences.edit().apply {
                // A default is written only when resolve finds no existing entry. Because resolve
                // ignores case and underscores, a key stored in a different spelling also counts
                // as present and is left untouched.
                if (resolve(ZERO_QTY_COLLECTION) == null) putBoolean(ZERO_QTY_COLLECTION, false)
                if (resolve(DETAIL_PRODUCT_VIEW) == null) putBoolean(DETAIL_PRODUCT_VIEW, false)
                if (resolve(OFFLINE_SAVE) == null) putBoolean(OFFLINE_SAVE, false)
                if (resolve(DISPLAY_ALL_MU_BALANCE) == null) putBoolean(DISPLAY_ALL_MU_BALANCE, false)
                if (resolve(ENABLE_REMINDERS) == null) putBoolean(ENABLE_REMINDERS, false)
                if (resolve(SEMANTIC_ITEM_MU) == null) putString(SEMANTIC_ITEM_MU, "0")
                if (resolve(PROPOSE_QUANTITY) == null) putBoolean(PROPOSE_QUANTITY, true)
                if (resolve(DOCS_GOTO_MAIN) == null) putBoolean(DOCS_GOTO_MAIN, false)
                if (resolve(COLLS_GOTO_MAIN) == null) putBoolean(COLLS_GOTO_MAIN, false)
                if (resolve(ORDER_BALANCE_TYPE) == null) putString(ORDER_BALANCE_TYPE, "0")
                if (resolve(SEARCH_MODE) == null) putString(SEARCH_MODE, "0")
                // The seeded interval is 500, while the bcReadInterval getter falls back to 2000
                // when the key is absent. Which value callers see therefore depends on whether an
                // instance with initKeys has run.
                if (resolve(BC_READ_INTERVAL) == null) putString(BC_READ_INTERVAL, "500")
                if (resolve(SERVER_TIMEOUT) == null) putString(SERVER_TIMEOUT, "240")
                if (resolve(PICK_ITEMS_METHOD) == null) putString(PICK_ITEMS_METHOD, "AddItemNormal")
                if (resolve(POS_TEST) == null) putBoolean(POS_TEST, false)
                if (resolve(CHECK_POS_APP) == null) putBoolean(CHECK_POS_APP, true)
                // The seeded value is "el" when the device language is Greek and "en" for any
                // other language, the same choice getDefaultLanguage makes.
                if (resolve(APP_LANG) == null) putString(APP_LANG, if(Locale.getDefault()?.language != "el") "en" else "el")
                if (resolve(MAP_RECOMMENDED_LAYOUT) == null) putString(MAP_RECOMMENDED_LAYOUT, "0")
                if (resolve(USE_NEW_SYNC) == null) putBoolean(USE_NEW_SYNC, false)
                if (resolve(ORDER_ITEMS_BALANCE) == null) putString(ORDER_ITEMS_BALANCE, "0")
                if (resolve(MAIN_WIDGET) == null) putString(MAIN_WIDGET, "1")
            }.commit()
        }
    }

    /**
     * appVersion is fixed when the object is built, while currentVersion is evaluated on each
     * read. Both currently return 1462.
     */
    override val appVersion: Int = 1462

    override val currentVersion get() = 1462

    /**
     * An empty theme string means no theme has been stored yet.
     */
    override var theme: String
        get() = preferences.getString(APP_THEME, "")!!
        set(value){
            preferences.edit {
                putString(this@AppPreferences.APP_THEME, value)
            }
        }

    /**
     * Assigning here triggers onSharedPreferenceChanged, which reposts companyIdLive, so observers
     * need no separate update.
     */
    override var companyId: String
        get() = preferences.getString(COMPANY_ID, "")!!
        set(value) {
            preferences.edit {
                putString(COMPANY_ID, value)
            }
        }

    override var companyName: String
        get() = preferences.getString(COMPANY_NAME, "")!!
        set(value) {
            preferences.edit {
                putString(COMPANY_NAME, value)
            }
        }

    override var companySiteId: String
        get() = preferences.getString(COMPANY_SITE_ID, "")!!
        set(value) {
            preferences.edit {
                putString(COMPANY_SITE_ID, value)
            }
        }

    override var companySiteName: String
        get() = preferences.getString(COMPANY_SITE_NAME, "")!!
        set(value) {
            preferences.edit {
                putString(COMPANY_SITE_NAME, value)
            }
        }
    override var serverIp: String
        get() = preferences.getString(SERVER_URL, "http://server")!!
        set(value) {
            preferences.edit {
                putString(SERVER_URL, value)
            }
        }
    /**
     * A blank port is left out of serverUrl entirely rather than producing a trailing colon.
     */
    override var serverPort: String
        get() = preferences.getString(SERVER_PORT, "") ?: ""
        set(value) {
            preferences.edit {
                putString(SERVER_PORT, value)
            }
        }
    override var serverExtension: String
        get() = preferences.getString(SERVER_EXTENSION, "sfaapi/v1")!!
        set(value) {
            preferences.edit {
                putString(SERVER_EXTENSION, value)
            }
        }
    override val serverUrl: String
        get() = "$serverIp${if (serverPort.isNotBlank()) ":${serverPort}" else ""}/$serverExtension"

    /**
     * The timeout is kept as text, and any parsing to a number happens in the caller.
     */
    override val serverTimeout: String
        get() = preferences.getString(SERVER_TIMEOUT, "240") ?: "240"

    /**
     * The interface exposes serverTimeout read-only, so writes go through this separate method.
     * The same pattern is used for the other set functions below.
     */
    fun setServerTimeout(value: String) {
        preferences.edit {
            putString(SERVER_TIMEOUT, value)
        }
    }

    override var warehouseId: String
        get() = preferences.getString(WAREHOUSE_ID, "")!!
        set(value) {
            preferences.edit {
                putString(WAREHOUSE_ID, value)
            }
        }

    override var warehouseName: String
        get() = preferences.getString(WAREHOUSE_NAME, "")!!
        set(value) {
            preferences.edit {
                putString(WAREHOUSE_NAME, value)
            }
        }

    override var printerType: String
        get() = preferences.getString(PRINTER_TYPE, "")!!
        set(value) {
            preferences.edit {
                putString(PRINTER_TYPE, value)
            }
        }
    override var printer: String
        get() = preferences.getString(PRINTER, "")!!
        set(value) {
            preferences.edit {
                putString(PRINTER, value)
            }
        }

    /**
     * The fixed text "no details" is what callers receive before any sync has recorded details.
     */
    override var lastSyncDetails: String
        get() = preferences.getString(LAST_SYNC_DETAILS, "no details")!!
        set(value) {
            preferences.edit {
                putString(LAST_SYNC_DETAILS, value)
            }
        }

    override var useNewSync: Boolean
        get() = preferences.getBoolean(USE_NEW_SYNC, false)
        set(value) {
            preferences.edit {
                putBoolean(USE_NEW_SYNC, value)
            }
        }

    /**
     * A null assignment is stored as the text "null", which toIntOrNull turns back into null, so
     * null round-trips. Non-numeric text also reads as null.
     */
    override var customVersion: Int?
        get() = preferences.getString(CUSTOM_VERSION, null)?.toIntOrNull()
        set(value) {
            preferences.edit {
                putString(CUSTOM_VERSION, value.toString())
            }
        }

    /**
     * The duration is stored as text. "4" is returned until a value has been written.
     */
    override var snackbarDuration: String
        get() = preferences.getString(SNACK_BAR_DURATION, "4")!!
        set(value){
            preferences.edit {
                putString(this@AppPreferences.SNACK_BAR_DURATION, value)
            }
        }

    /**
     * 0 is the value seen before any image sync has stored a time.
     */
    override var lastSyncImages: Long
        get() = preferences.getLong(LAST_SYNC_IMAGES, 0L)
        set(value) {
            preferences.edit {
                putLong(LAST_SYNC_IMAGES, value)
            }
        }

    /**
     * Like lastSyncImages, this reads 0 until a sync has stored a time.
     */
    override var lastSyncTimeStamp: Long
        get() = preferences.getLong(LAST_SYNC_TIMESTAMP, 0L)
        set(value) {
            preferences.edit {
                putLong(LAST_SYNC_TIMESTAMP, value)
            }
        }

    /**
     * Reads 0 when no schema version has been recorded.
     */
    override var lastSchemaVersion: Int
        get() = preferences.getInt(LAST_SCHEMA_VERSION, 0)
        set(value) {
            preferences.edit {
                putInt(LAST_SCHEMA_VERSION, value)
            }
        }

    /**
     * Reads the same key as lastUser but keeps null for "never set". exVanUse,
     * exVanLastTransferResult and resolve rely on that null to detect that there is no user.
     */
    override val user: String?
        get() = preferences.getString(LAST_USERNAME, null)

    /**
     * The interface exposes this read-only, and setStreamImport is the matching writer.
     */
    override val streamImport: Boolean
        get() = preferences.getBoolean(MEMORY_IMPORT, false)

    fun setStreamImport(value:Boolean) {
        preferences.edit {
            putBoolean(MEMORY_IMPORT, value)
        }
    }

    /**
     * Unlike user, this returns an empty string when no user name is stored.
     */
    override var lastUser: String
        get() = preferences.getString(LAST_USERNAME, "")!!
        set(value) {
            preferences.edit {
                putString(LAST_USERNAME, value)
            }
        }

    override var lastPassword: String
        get() = preferences.getString(LAST_PASSWORD, "")!!
        set(value) {
            preferences.edit {
                putString(LAST_PASSWORD, value)
            }
        }

    override var cookieTimestamp: Long
        get() = preferences.getLong(COOKIE_TIMESTAMP, 0L)
        set(value) {
            preferences.edit {
                putLong(COOKIE_TIMESTAMP, value)
            }
        }

    /**
     * Assigning null passes null to putString, which removes the entry, so the getter returns null
     * again.
     */
    override var galaxyToken: String?
        get() = preferences.getString(GLX_TOKEN, null)
        set(value) {
            preferences.edit {
                putString(GLX_TOKEN, value)
            }
        }

    override var syncStartTimestamp: Long
        get() = preferences.getLong(SYNC_START_TIMESTAMP, 0L)
        set(value) {
            preferences.edit {
                putLong(SYNC_START_TIMESTAMP, value)
            }
        }

    /**
     * Writes through setUseMap or any other writer of USE_MAP reach useMapLive through the change
     * listener.
     */
    override val useMap: Boolean
        get() = preferences.getBoolean(USE_MAP, false)

    fun setUseMap(value: Boolean) {
        preferences.edit {
            putBoolean(USE_MAP, value)
        }
    }

    override val showWeather: Boolean
        get() = preferences.getBoolean(SHOW_WEATHER, true)

    fun setShowWeather(value: Boolean) {
        preferences.edit {
            putBoolean(SHOW_WEATHER, value)
        }
    }

    /**
     * Defaults to "1", the same value initKeys seeds.
     */
    override val mainWidgetType: String
        get() = preferences.getString(MAIN_WIDGET, "1") ?: "1"

    fun setMainWidgetType(value: String) {
        preferences.edit {
            putString(MAIN_WIDGET, value)
        }
    }

    /**
     * Stored as text although exposed as Int. A missing or non-numeric value gives 60, so for
     * example "abc" reads as 60.
     */
    override val calendarInterval: Int
        get() = preferences.getString(CALENDAR_INTERVAL, "60")?.toIntOrNull() ?: 60

    fun setCalendarInterval(value: Int) {
        preferences.edit {
            putString(CALENDAR_INTERVAL, value.toString())
        }
    }

    override var orderBalance: String
        get() = preferences.getString(ORDER_BALANCE_TYPE, "0") ?: "0"
        set(value) {
            preferences.edit {
                putString(ORDER_BALANCE_TYPE, value)
            }
        }

    override var orderItemsBalance: String
        get() = preferences.getString(ORDER_ITEMS_BALANCE, "0") ?: "0"
        set(value) {
            preferences.edit {
                putString(ORDER_ITEMS_BALANCE, value)
            }
        }

    /**
     * The inner getString only supplies the default, so the result is the stored value or
     * "AddItemNormal".
     */
    override var pickItemsMethod: String
        get() = preferences.getString(PICK_ITEMS_METHOD, preferences.getString(PICK_ITEMS_METHOD, "AddItemNormal")) ?: "AddItemNormal"
        set(value) {
            preferences.edit {
                putString(PICK_ITEMS_METHOD, value)
            }
        }

    override var bcReadInterval: String
        get() = preferences.getString(BC_READ_INTERVAL, "2000") ?: "2000"
        set(value) {
            preferences.edit {
                putString(BC_READ_INTERVAL, value)
            }
        }

    override var searchMode: String
        get() = preferences.getString(SEARCH_MODE, "0") ?: "0"
        set(value) {
            preferences.edit {
                putString(SEARCH_MODE, value)
            }
        }

    override val showSalesChart: Boolean
        get() = preferences.getBoolean(SHOW_SALES, true)

    fun setShowSalesChart(value: Boolean) {
        preferences.edit {
            putBoolean(SHOW_SALES, value)
        }
    }

    /**
     * Collects every entry whose key starts with the WIDGET key text and whose value is Boolean
     * true, then strips the "<WIDGET>_" prefix. For example, "<WIDGET>_sales" set to true yields
     * "sales". A string "true" or a false flag is not included.
     */
    override val activeWidgets: List<String>
        get() = preferences.all?.filter{ it.key.startsWith(WIDGET) && it.value == true }?.map{ it.key.replace("${WIDGET}_", "") } ?: emptyList()

    override val mapRecommendedLayout: String
        get() = preferences.getString(MAP_RECOMMENDED_LAYOUT, "0") ?: "0"

    fun setMapRecommendedLayout(value: String) {
        preferences.edit {
            putString(MAP_RECOMMENDED_LAYOUT, value)
        }
    }

    override val mapAvgDuration: String
        get() = preferences.getString(MAP_AVG_DURATION, "") ?: ""

    fun setMapAvgDuration(value: String) {
        preferences.edit {
            putString(MAP_AVG_DURATION, value)
        }
    }

    override val mapIntermediateTime: String
        get() = preferences.getString(MAP_INTERMEDIATE_TIME, "") ?: ""

    fun setMapIntermediateTime(value: String) {
        preferences.edit {
            putString(MAP_INTERMEDIATE_TIME, value)
        }
    }

    /**
     * There is no writer here, so this value changes only when something else writes the key, such
     * as a preference screen.
     */
    override val autoSaveAfter: Boolean
        get() = preferences.getBoolean(AUTO_SAVE_AFTER, true)

    /**
     * Stored per user under "<key>_<user name>". With no user name stored, the getter returns
     * false.
     */
    override var exVanUse: Boolean
        get() = user?.let { preferences.getBoolean("${EX_VAN_USE}_${it}", false) } ?: false
        set(value) {
            // Without a user name there is no key to write under, so the assignment is silently
            // dropped.
            val currentUser = user ?: return
            preferences.edit {
                putBoolean("${EX_VAN_USE}_${currentUser}", value)
            }
        }

    /**
     * Uses the same per-user keying and no-user rules as exVanUse. Assigning null removes that
     * user's entry.
     */
    override var exVanLastTransferResult: String?
        get() = user?.let { preferences.getString("${EX_VAN_TRANSFER}_${it}", null) }
        set(value) {
            val currentUser = user ?: return
            preferences.edit {
                putString("${EX_VAN_TRANSFER}_${currentUser}", value)
            }
        }

    /**
     * A plain counter. Reading and then assigning is not atomic, so concurrent callers can read
     * the same number.
     */
    override var orderNum: Int
        get() = preferences.getInt(ORDER_NUM, 0)
        set(value) {
            preferences.edit {
                putInt(ORDER_NUM, value)
            }
        }

    /**
     * An empty string means no device id has been stored yet.
     */
    override val deviceId: String
        get() = preferences.getString(DEVICE_ID, "")!!

    fun setDeviceId(value: String) {
        preferences.edit {
            putString(DEVICE_ID, value)
        }
    }

    override var hasLoggedIn: Boolean
        get() = preferences.getBoolean(HAS_LOGGED_IN, false)
        set(value) {
            preferences.edit {
                putBoolean(HAS_LOGGED_IN, value)
            }
        }

    override var deviceName: String
        get() = preferences.getString(DEVICE_NAME, "")!!
        set(value) {
            preferences.edit {
                putString(DEVICE_NAME, value)
            }
        }

    /**
     * The status is kept as an Int code, with 0 when nothing has been stored.
     */
    override var deviceRegistrationStatus: Int
        get() = preferences.getInt(DEVICE_REGISTRATION_STATUS, 0)
        set(value) {
            preferences.edit {
                putInt(DEVICE_REGISTRATION_STATUS, value)
            }
        }

    override var categDocShowhide: Boolean
        get() = preferences.getBoolean(CATEGORY_DOC_SHOW_HIDE, true)
        set(value) {
            preferences.edit {
                putBoolean(CATEGORY_DOC_SHOW_HIDE, value)
            }
        }

    /**
     * Reads an empty set when nothing is stored. The whole set is replaced on each assignment.
     */
    override var firebaseTopics: Set<String>
        get() = preferences.getStringSet(FIREBASE_TOPICS, setOf()) ?: setOf()
        set(value) {
            preferences.edit {
                putStringSet(FIREBASE_TOPICS, value)
            }
        }

    override var firebaseKey: String
        get() = preferences.getString(FIREBASE_KEY, "") ?: ""
        set(value) {
            preferences.edit {
                putString(FIREBASE_KEY, value)
            }
        }

    override var firebaseKeySent: String
        get() = preferences.getString(FIREBASE_KEY_SENT, "") ?: ""
        set(value) {
            preferences.edit {
                putString(FIREBASE_KEY_SENT, value)
            }
        }

    override var firebaseKeyChanged: Boolean
        get() = preferences.getBoolean(FIREBASE_KEY_CHANGED, false)
        set(value) {
            preferences.edit {
                putBoolean(FIREBASE_KEY_CHANGED, value)
            }
        }

    override var toastToggle: Boolean
        get() = preferences.getBoolean(TOAST_TOGGLE, true)
        set(value) {
            preferences.edit {
                putBoolean(TOAST_TOGGLE, value)
            }
        }

    override var hasCheckedCustomizations: Boolean
        get() = preferences.getBoolean(CHECKED_CUSTOMIZATION, false)
        set(value) {
            preferences.edit {
                putBoolean(CHECKED_CUSTOMIZATION, value)
            }
        }

    /**
     * The stored enum name is parsed with valueOf, which throws IllegalArgumentException for text
     * that is not a CategoriesOperator constant. OR is used only when the key is missing.
     */
    override var lastTreeCategoryOperator: CategoriesOperator
        get() = CategoriesOperator.valueOf(preferences.getString(LAST_CATEGORIES_OPERATOR, CategoriesOperator.OR.name)!!)
        set(value) {
            preferences.edit {
                putString(LAST_CATEGORIES_OPERATOR, value.name)
            }
        }

    override var showImages: Boolean
        get() = preferences.getBoolean(SHOW_IMAGES, true)
        set(value) {
            preferences.edit {
                putBoolean(SHOW_IMAGES, value)
            }
        }

    override var displayAllMuBalance: Boolean
        get() = preferences.getBoolean(DISPLAY_ALL_MU_BALANCE, false)
        set(value) {
            preferences.edit {
                putBoolean(DISPLAY_ALL_MU_BALANCE, value)
            }
        }

    override var enableReminders: Boolean
        get() = preferences.getBoolean(ENABLE_REMINDERS, false)
        set(value) {
            preferences.edit {
                putBoolean(ENABLE_REMINDERS, value)
            }
        }

    override var semanticItemMu: String
        get() = preferences.getString(SEMANTIC_ITEM_MU, "0") ?: "0"
        set(value) {
            preferences.edit {
                putString(SEMANTIC_ITEM_MU, value)
            }
        }

    override var proposeQuantity: Boolean
        get() = preferences.getBoolean(PROPOSE_QUANTITY, true)
        set(value) {
            preferences.edit {
                putBoolean(PROPOSE_QUANTITY, value)
            }
        }

    override var docsGoToMain: Boolean
        get() = preferences.getBoolean(DOCS_GOTO_MAIN, false)
        set(value) {
            preferences.edit {
                putBoolean(DOCS_GOTO_MAIN, value)
            }
        }

    override var collsGoToMain: Boolean
        get() = preferences.getBoolean(COLLS_GOTO_MAIN, false)
        set(value) {
            preferences.edit {
                putBoolean(COLLS_GOTO_MAIN, value)
            }
        }

    /**
     * Returns "original" when no image size has been chosen.
     */
    override var sizeRDImage: String
        get() = preferences.getString(SIZE_OF_RELATED_DOC, "original") ?: "original"
        set(value) {
            preferences.edit {
                putString(SIZE_OF_RELATED_DOC, value)
            }
        }

    /**
     * Stored with putInt. SharedPreferences getters throw ClassCastException when a key holds
     * another type, so anything else writing this key must also write an Int.
     */
    override var minSizeRDImage: Int
        get() = preferences.getInt(NUMERIC_MIN_SIZE_OF_RELATED_DOC, 0)
        set(value) {
            preferences.edit {
                putInt(NUMERIC_MIN_SIZE_OF_RELATED_DOC, value)
            }
        }

    override var zeroQtyCollection: Boolean
        get() = preferences.getBoolean(ZERO_QTY_COLLECTION, false)
        set(value) {
            preferences.edit {
                putBoolean(ZERO_QTY_COLLECTION, value)
            }
        }

    override val detailProductView: Boolean
        get() = preferences.getBoolean(DETAIL_PRODUCT_VIEW, false)

    fun setDetailProductView(value: Boolean) {
        preferences.edit {
            putBoolean(DETAIL_PRODUCT_VIEW, value)
        }
    }

    override val offlineSave: Boolean
        get() = preferences.getBoolean(OFFLINE_SAVE, false)

    fun setOfflineSave(value: Boolean) {
        preferences.edit {
            putBoolean(OFFLINE_SAVE, value)
        }
    }

    /**
     * These flags have no writer in this class and keep their defaults until the keys are written
     * elsewhere.
     */
    override val inTestMode: Boolean
        get() = preferences.getBoolean(IN_TEST_MODE, false)

    override val posTestMode: Boolean
        get() = preferences.getBoolean(POS_TEST, false)

    override val shouldCheckForPOSApp: Boolean
        get() = preferences.getBoolean(CHECK_POS_APP, true)

    /**
     * Assigning null removes the shift entry, so the getter reports no current shift again.
     */
    override var currentShift: String?
        get() = preferences.getString(LAST_SHIFT, null)
        set(value) {
            preferences.edit {
                putString(LAST_SHIFT, value)
            }
        }

    /**
     * The start time is stored as epoch milliseconds. A missing value reads as Date(0), the 1970
     * epoch, not as null.
     */
    override var lastShiftStart: Date
        get() = Date(preferences.getLong(LAST_SHIFT_START, 0L))
        set(value) {
            preferences.edit {
                putLong(LAST_SHIFT_START, value.time)
            }
        }

    /**
     * Falls back to the device-based default on each read until a language is stored.
     */
    override var language: String
        get() = preferences.getString(APP_LANG, getDefaultLanguage()) ?: getDefaultLanguage()
        set(value){
            preferences.edit{
                putString(APP_LANG, value)
            }

        }

    /**
     * Returns "el" only for a Greek device locale and "en" for any other.
     */
    private fun getDefaultLanguage() = if(Locale.getDefault()?.language != "el") "en" else "el"

    override var openDocsFilterInitialValue: Boolean
        get() = preferences.getBoolean(INITIAL_OPEN_DOCS_CUST_VALUE, false)
        set(value){
            preferences.edit{
                putBoolean(INITIAL_OPEN_DOCS_CUST_VALUE, value)
            }
        }

    /**
     * Both open-document flags are read-only here and default to false.
     */
    override val useSentForOpenDocs: Boolean
        get() = preferences.getBoolean(USE_SENT_FOR_OPEN_DOCS, false)
    override val openDocumentOverflow: Boolean
        get() = preferences.getBoolean(OPEN_DOCUMENT_OVERFLOW, false)

    /**
     * Reads 0 until a migration number has been stored.
     */
    override var migratedTo: Int
        get() = preferences.getInt(MIGRATED_TO, 0)
        set(value) {
            preferences.edit {
                putInt(MIGRATED_TO, value)
            }
        }

    /**
     * Read-only here, and false until the key is written elsewhere.
     */
    override val showOnlineBalances: Boolean
        get() = preferences.getBoolean(USE_ONLINE_BALANCES, false)

    /**
     * Called for every changed key, whether written through this object or through another
     * SharedPreferences handle on the same file. Only COMPANY_ID and USE_MAP are mirrored, each
     * reposted from a fresh read.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            COMPANY_ID -> companyIdLive.postValue(companyId)
            USE_MAP -> useMapLive.postValue(useMap)
        }
    }

    /**
     * The key is looked up as given, the same key setBoolean stores under.
     */
    override fun getBoolean(setting: String, defaultValue: Boolean): Boolean = preferences.getBoolean(setting, defaultValue)

    /**
     * Stores under the setting text exactly as given, with no normalization, unlike resolve.
     */
    override fun setBoolean(setting: String, value: Boolean) = preferences.edit { putBoolean(setting, value) }

    /**
     * The name is lower-cased into the key, so "Items" and "items" share one index. A missing
     * index reads as 0.
     */
    override fun getQuickSearchIdx(name: String) = preferences.getInt("${QUICK_SEARCH_INDEX}_${name.toLower()}", 0)
    /**
     * Negative indexes are stored as 0, for example -3 becomes 0.
     */
    override fun setQuickSearchIdx(name: String, idx: Int) = preferences.edit {
        putInt("${QUICK_SEARCH_INDEX}_${name.toLower()}", idx.coerceAtLeast(0))
    }

    /**
     * Both register and unregister pass straight through to the underlying file, so outside
     * listeners see the same change events as this object.
     */
    override fun registerOnSharedPreferenceChangeListener(prefsListener: SharedPreferences.OnSharedPreferenceChangeListener) = preferences.registerOnSharedPreferenceChangeListener(prefsListener)
    override fun unregisterOnSharedPreferenceChangeListener(prefsListener: SharedPreferences.OnSharedPreferenceChangeListener) = preferences.unregisterOnSharedPreferenceChangeListener(prefsListener)

    // Finds a stored value by key, ignoring case, underscores and binding braces
    override fun resolve(binding: String): String? {
        // For example, "{@Ex_Van_Use}" becomes "{@exvanuse}" and is then trimmed at both ends to
        // "exvanuse". Braces or @ signs inside the text are kept.
        val normalizedKey = binding
            .lowercase(Locale.ENGLISH)
            .replace("_", "")
            .trim('@', '}', '{')

        // Per-user keys are written as "<key>_<user>" (see exVanUse). With underscores removed
        // that becomes "<key><user>", so the user name is appended here without a separator or
        // its own underscores. With no user, string concatenation appends the text "null".
        val key =  (if (normalizedKey in USER_SPECIFIC_KEYS) (normalizedKey + user?.replace("_", "")) else normalizedKey)

        // Stored keys are compared with underscores removed and case ignored, and the first match
        // in map iteration order wins. Any value type is returned through toString, so a Boolean
        // comes back as "true" or "false". If no key matches, the result is null.
        return preferences.all.keys.firstOrNull { it.replace("_", "").equals(key, true) }?.let { preferences.all[it]?.toString() }
    }

    /**
     * Directory names shared by all instances and exposed through configFileDirectory and
     * pdfFileDirectory.
     */
    companion object {
        private const val CONFIG_FILES_DIRECTORY : String = "appconfig"
        private const val PDF_FILES_DIRECTORY : String = "pdf"
    }
}
