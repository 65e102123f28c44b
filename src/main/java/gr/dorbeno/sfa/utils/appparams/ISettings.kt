/*
 * Declares the settings contract as properties: var members can be set through it, while val
 * members such as user, deviceId, autoSaveAfter and galaxyToken are read-only. Its values cover
 * the server and company selection, login state, sync times, printing, display choices and device
 * identity. Implementations decide where the values are stored.
 */
package gr.dorbeno.sfa.utils.appparams

import gr.dorbeno.sfa.utils.CategoriesOperator

interface ISettings {

    var serverIp: String
    val user: String
    var companyId: String
    var companyName: String
    var warehouseId: String
    var warehouseName: String
    var companySiteId: String
    var companySiteName: String

    var hasLoggedIn: Boolean

    val deviceId: String
    val deviceName: String

    var lastSyncTimeStamp: Long
    var lastSyncDetails: String

    var hasShownWelcome: Boolean

    var printer: String
    var printerType: String
    var sizeRDImage:String
    var lastSchemaVersion: Int

    /**
     * Held as a Set, so each topic appears at most once.
     */
    var firebaseTopics: Set<String>

    var lastSyncImages: Long
    var deviceRegistrationStatus: Int

    var syncStartTimestamp: Long

    var minSizeRDImage: Int

    var orderNum: Int
    var proposeQuantity: Boolean
    var orderBalance: String
    val autoSaveAfter: Boolean

    var showSalesChart: Boolean

    var useMap:  Boolean

    var searchMode:  String

    var exVanUse: Boolean

    var theme: String

    var showWeather: Boolean

    val cookieTimestamp: Long

    var categDocShowhide: Boolean

    var mainWidgetType: String

    var lastUser: String

    val galaxyToken: String

    var lastPassword: String
    var showImages: Boolean

    val configFileDirectory: String
    val currentShift: String

    /**
     * Typed with CategoriesOperator rather than a primitive or String.
     */
    var lastTreeCategoryOperator: CategoriesOperator

    /**
     * Maps a binding string to a string; how it is resolved is left to each implementation.
     */
    fun resolve(binding:String):String
}
