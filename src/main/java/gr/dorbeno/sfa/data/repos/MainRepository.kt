/*
 * Answers the main screen's data requests by reading preferences, parsing the menu XML, and
 * running SQL that is either inline or loaded from model files with [[name]] placeholders filled
 * in. It also manages ex-van use state, counts records waiting to upload, asks the server for job
 * statuses, downloads and unzips image archives, and stores the chosen company, site and warehouse
 * in both the database and preferences. Most public suspend methods wrap their work in runCatching
 * or try, so a thrown error reaches the caller as a failed Result. The query definitions for
 * sales, plans, plan info and map data are loaded on first use and cached in nullable fields,
 * while the query itself runs again on every call.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.repos.entities.ConstantPlanAssignmentEntity
import android.app.Application
import android.location.Location
import com.google.firebase.messaging.FirebaseMessaging
import gr.dorbeno.sfa.activities.main.model.CalendarActivityType
import gr.dorbeno.sfa.activities.main.model.ExVanReportData
import gr.dorbeno.sfa.activities.main.model.MainMenuItem
import gr.dorbeno.sfa.activities.main.model.MainWidget
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.JobStatusRequest
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.QueryInfo
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.NotificationData
import gr.dorbeno.sfa.data.repos.entities.ShiftData
import gr.dorbeno.sfa.data.xml.XMLLoader
import gr.dorbeno.sfa.data.xml.childrenNamed
import gr.dorbeno.sfa.data.xml.nodeAt
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.modules.appointments.AppointmentModule
import gr.dorbeno.sfa.sync.schema.SchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.CustomSchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.CustomerContactSchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.CustomerSchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.DocumentsTableNode
import gr.dorbeno.sfa.sync.upload.UploadEntityJob
import gr.dorbeno.sfa.ui.maps.cursormap.MapParams
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.query.QueryParts
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.date.toDate
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.toUUIDOrNull
import gr.dorbeno.sfa.utils.toUpper
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.tryTimes
import java.io.File
import java.net.HttpURLConnection
import gr.dorbeno.sfa.utils.date.toString
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

/**
 * The constructor arguments go straight to AppRepository. The dbm, prefs, fm, client, service and
 * dispatchers members used below are not declared here, so they are reached through AppRepository.
 */
@Suppress("TooManyFunctions", "UnsafeCallOnNullableType")
class MainRepository(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager
) : AppRepository(app, dm, fm, prefs, client, btm) {

    /**
     * Created only on the first calendar call, and given this repository as its data source.
     */
    private val appointmentModule by lazy { AppointmentModule(this) }
    /**
     * Cached sales query definition. It stays null until the first successful load and is never
     * cleared here, so a failed load is simply tried again on the next call.
     */
    private var salesQuery: QueryInfo? = null
    /**
     * Cached plans query definition, filled by loadPlans on its first successful load.
     */
    private var planQuery: QueryInfo? = null
    /**
     * Cached plan-detail query definition, filled by loadPlanInfo.
     */
    private var planInfoQuery: QueryInfo? = null
    /**
     * Cached map query definition, filled by loadMapData.
     */
    private var mapDataQuery: QueryInfo? = null

    // region User info
    fun getUserName() = prefs.user
    fun getDeviceName() = prefs.deviceName
    fun getLastUser() = prefs.lastUser
    fun getUseMap() = prefs.useMap
    fun getLastSyncDetails() = prefs.lastSyncDetails
    fun getShowWeather() = prefs.showWeather
    fun getLanguage() = prefs.language

    /**
     * Despite the name, this returns the enableReminders preference.
     */
    fun getCalendarNotifications() = prefs.enableReminders
    // endregion

    // region Main Menu
    @Suppress("MYCHECKS")
    suspend fun loadMenu(): Result<List<MainMenuItem>> = runCatching {
        // getOrThrow makes a load or parse failure throw inside runCatching, so the whole menu
        // comes back as a failed Result.
        val doc = loadConfigurationFileToXml("anew/AppMenu.act").getOrThrow

        val ret = mutableListOf<MainMenuItem>()
        // The running id is passed to loadAction and then incremented, so the header id is one
        // above the action's id. For example, the first action is loaded with 1 and its header id
        // is "2".
        var commandId = 1

        // Actions must sit under actionsDefinition/actions. If that path is missing, loading fails
        // with a localized message instead of returning an empty menu.
        val actions = doc.nodeAt("actionsDefinition", "actions")?.childrenNamed("action")
            ?: throw Throwable(getString("Μη έγκυρο αρχείο μενού"))
        actions.forEach outer@{ root ->
            if (!root.hasChildNodes()) {
                return@outer
            }
            val action = XMLLoader.loadAction(root, commandId)
            commandId++
            val headerId = commandId.toString()
            // Variables are resolved against an empty row, so no record values are available to
            // the menu expressions.
            action.resolveVariables(CursorRow())
            // This check runs after the id has been incremented, so a skipped action still uses up
            // a number and later header ids have a gap.
            if (action.subActions.isEmpty()) {
                //invalid case just skip but do not return Result
                return@outer
            }
            // The list is flat: each header comes right before its commands, and every command
            // points back to it through parent = headerId. A null icon name is passed as an empty
            // string.
            ret.add(
                MainMenuItem.Header(
                    id = headerId,
                    title = action.title,
                    visible = action.visible,
                    enabled = action.enabled,
                    iconRes = IconUtils.getIconIdFromName(action.icon ?: "")
                )
            )
            action.subActions.forEach { subAction ->
                ret.add(
                    MainMenuItem.Command(
                        id = subAction.id.toString(),
                        parent = headerId,
                        title = subAction.title,
                        icon = subAction.icon,
                        command = subAction.command,
                        params = subAction.params.associate { it.name to it.value },
                        exception = subAction.exception,
                        visible = subAction.visible,
                        enabled = subAction.enabled,
                        voice = subAction.voice
                    )
                )
            }
        }
        ret
    }

    @Suppress("MYCHECKS")
    suspend fun getCurrentLocation() = runCatching {
        // The location closure gets 5000 ms. If it runs out, withTimeout throws, runCatching
        // catches the exception, and the caller gets a failure instead of waiting.
        withTimeout(5000, MainRepositoryGetCurrentLocationLocationClosure(this@MainRepository))
    }

    @Suppress("MYCHECKS")
    suspend fun getWeatherInfo(location: Location) = runCatching {
        // The coordinates are sent as Double.toString text, not in a fixed decimal format.
        client.weatherService.getWeatherInfo(location.latitude.toString(), location.longitude.toString())
    }

    /**
     * Groups alternative codes by item and by their three attribute lookups, and returns only the
     * groups that occur more than once. Each row has the count, the item code and the codes joined
     * with ", ". Because of the LEFT JOIN, ItemName can be null when no item matches.
     */
    @Suppress("MYCHECKS")
    suspend fun getDuplicatedAttrsOfItems() = loadQuery(
        "SELECT count( * ) AS appear_times,\n" +
            "       i.code AS ItemName,\n" +
            "       group_concat(iac.Code, ', ') AS group_con\n" +
            "  FROM ItemAlterCodes iac\n" +
            "  LEFT JOIN items i on i.ItemId = iac.ItemId\n" +
            " WHERE iac.AttrLookupId1 IS NOT NULL OR\n" +
            "       iac.AttrLookupId2 IS NOT NULL OR\n" +
            "       iac.AttrLookupId3 IS NOT NULL\n" +
            " GROUP BY iac.ItemId,\n" +
            "          iac.AttrLookupId1,\n" +
            "          iac.AttrLookupId2,\n" +
            "          iac.AttrLookupId3\n" +
            "HAVING appear_times > 1;\n",
        true
    )
    // endregion

    //region Main Widget
    suspend fun getMainWidgetType(): MainWidget {
        // Only the preference read runs on the IO dispatcher. Mapping the stored value to a
        // MainWidget happens back on the caller's context.
        return withContext(Dispatchers.IO) {
            prefs.mainWidgetType
        }.let { MainWidget.fromValue(it) }
    }

    suspend fun getCalendarInterval(): Int {
        return withContext(Dispatchers.IO) {
            prefs.calendarInterval
        }
    }

    fun getShowSales() = prefs.showSalesChart
    fun getActiveWidgets() = prefs.activeWidgets

    @Suppress("MYCHECKS")
    suspend fun loadSales() = runCatching {
        // On the first call the definition is loaded and cached, and a load failure becomes a
        // failure with the given message. Later calls reuse the cached definition but still run
        // the query.
        val info = salesQuery
            ?: loadQueryInfo("anew/models/main_sales.tbd").getOrThrow("There was a problem while loading sales data")
        if (salesQuery == null) {
            salesQuery = info
        }
        loadQuery(info.query).getOrThrow
    }

    @Suppress("MYCHECKS")
    suspend fun getActiveShiftId() = runCatching {
        // The current shift is stored as JSON in preferences and read off the main thread.
        val json = withContext(dispatchers.IO) {
            prefs.currentShift
        }
        // A missing or blank value means there is no active shift, which is a success with null
        // and not an error.
        if (json.isNullOrBlank()) {
            return@runCatching null
        }
        // Malformed JSON makes moshi throw, which becomes a failure. A shift with no id or no
        // start counts as no active shift.
        val data = moshi.adapter(ShiftData::class.java).fromJson(json)
        if (data?.id == null || data.start == null) {
            return@runCatching null
        }
        data.id.toString()
    }

    fun getLastShiftStart() = prefs.lastShiftStart
    //endregion

    //region Calendar
    suspend fun loadAppointments(date: Calendar?) = runCatching {
        // A null date is passed on as null to the appointment module.
        appointmentModule.loadAllAppointments(date?.time)
    }

    @Suppress("MYCHECKS")
    suspend fun loadAppointmentInfo(activityId: String) = runCatching {
        val ret = appointmentModule.loadAppointmentViewParams(activityId)
        // An empty parameter map counts as "appointment not found". The MessageThrowable carries
        // the activity id.
        if (ret.isEmpty()) throw MessageThrowable("Δεν ήταν δυνατή η εύρεση της συνάντησης με κωδικό $activityId")
        ret
    }

    suspend fun changeAppointmentDate(id: String, hour: Int, minute: Int) = runCatching {
        appointmentModule.changeAppointmentDate(id, hour, minute)
        // Returning Unit makes this a Result<Unit>, whatever the module call returns.
        Unit
    }

    @Suppress("UnnecessaryLocalVariable", "MYCHECKS")
    suspend fun getActivitiesIncludedInCalendar() = runCatching {

        // Returns one row per ActivityKindId among the activity types flagged IncludeInCalendar.
        // Each row carries a fixed Greek label and the view file used to create that kind. Kinds
        // missing from the CASE lists get empty strings for both, and rows are ordered by label.
        val query = "SELECT ActivityKindId," +
            " CASE ActivityKindId" +
            "    WHEN 3 THEN 'Νέα συνάντηση'" +
            "    WHEN 4 THEN 'Νέα εργασία'" +
            "    WHEN 2 THEN 'Νέα ευκαιρία πώλησης'" +
            "    WHEN 9 THEN 'Νέο αίτημα'" +
            "    WHEN 13 THEN 'Νέο merchandising'" +
            "    WHEN 14 THEN 'Νέο ερωτηματολόγιο'" +
            "    WHEN 12 THEN 'Νέο έξοδο'" +
            "    ELSE '' END AS Description," +
            " CASE ActivityKindId" +
            "    WHEN 3 THEN 'anew/appoints/createnew.vwd'" +
            "    WHEN 4 THEN 'anew/appoints/createnew.vwd' " +
            "    WHEN 2 THEN 'anew/opportunities/createnew.vwd'" +
            "    WHEN 9 THEN 'anew/appoints/createnew.vwd'" +
            "    WHEN 13 THEN 'anew/merch/createnew.vwd' " +
            "    WHEN 14 THEN 'anew/questionnaires/createnew.vwd'" +
            "    WHEN 12 THEN 'anew/expenses/createnew.vwd'" +
            "    ELSE '' END AS Path" +
            " FROM ActivityTypes" +
            " WHERE IncludeInCalendar=1" +
            " GROUP BY ActivityKindId" +
            " ORDER BY Description ASC"
        // Rows whose label, numeric kind id or path cannot be read are dropped without an error.
        loadQuery(query)
            .getOrThrow
            .mapNotNull {
                val title = it.opt("Description") ?: return@mapNotNull null
                // A kind id that does not parse as an Int drops the row.
                val activityKindId = it.opt("ActivityKindId")?.toIntOrNull() ?: return@mapNotNull null
                val viewPath = it.opt("Path") ?: return@mapNotNull null
                CalendarActivityType(title, activityKindId, viewPath)
            }
    }

    @Suppress("MYCHECKS")
    suspend fun loadMapData(date: Calendar) = runCatching {
        // A fresh MapParams and QueryParts are built on every call, so callers never share query
        // state.
        val ret = MapParams()
        ret.query = QueryParts()
        val info = mapDataQuery
            ?: loadQueryInfo("anew/models/main_map_data.tbd").getOrThrow
        if (mapDataQuery == null) {
            mapDataQuery = info
        }
        val strDate = DateTimeUtils.formatDate(date, "yyyy-MM-dd")
        // The model must declare a variable named date, matched case-insensitively. The count is
        // only checked against zero.
        val variablesCount = info.variables.count { it.equals("date", ignoreCase = true) }
        if (variablesCount == 0) {
            throw Throwable(getString("Μη έγκυρο ερώτημα δεδομένων χάρτη, αναμενόταν μεταβλητή date"))
        }
        // Every [[date]] placeholder, in any letter case, is replaced with the day in yyyy-MM-dd
        // form. Other placeholders are left as they are.
        ret.query.select = info.query.replace("[[date]]", strDate, ignoreCase = true)
        // The map keys its markers by ActivityId and reads coordinates from Latitude and
        // Longitude, so the model query must return these columns.
        ret.dataKey = "ActivityId"
        ret.latitudeColumn = "Latitude"
        ret.longitudeColumn = "Longitude"
        ret
    }
    //endregion

    //region Plans
    @Suppress("UnnecessaryLocalVariable", "MYCHECKS")
    suspend fun loadPlans(date: Calendar) = runCatching {
        val info = planQuery
            ?: loadQueryInfo("anew/models/main_plans.tbd").getOrThrow
        if (planQuery == null) {
            planQuery = info
        }
        // Plans use the full date-time format with a literal T, unlike the map's date-only format.
        val strDate = DateTimeUtils.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss")
        if (info.variables.isEmpty()) {
            throw Throwable(getString("Λείπει η παράμετρος date για τη φόρτωση σχεδίων"))
        }
        // Only the first declared variable is replaced, whatever its name. For example, variables
        // ["d"] turns [[d]] into the formatted date.
        val query = info.query.replace("[[${info.variables.first()}]]", strDate, ignoreCase = true)
        loadQuery(query).getOrThrow
    }

    @Suppress("MYCHECKS")
    suspend fun loadPlanInfo(planId: UUID) = runCatching {
        val info = planInfoQuery
            ?: loadQueryInfo("anew/models/main_plan_data.tbd").getOrThrow
        if (planInfoQuery == null) {
            planInfoQuery = info
        }
        if (info.variables.isEmpty()) {
            throw Throwable(getString("Λείπει η παράμετρος PlanId κατά τη φόρτωση πληροφοριών ερωτήματος"))
        }

        // As in loadPlans, the plan id replaces the first declared variable, and any other
        // placeholders stay in the SQL.
        val query =
            info.query.replace("[[${info.variables.first()}]]", planId.toString(), ignoreCase = true)
        // An empty single-row result means no plan has this id, and the failure message includes
        // the id.
        loadSingleLineQuery(query).getOrThrow.also {
            if (it.isEmpty()) {
                throw MessageThrowable("Δεν ήταν δυνατή η εύρεση του πλάνου με κωδικό $planId")
            }
        }
    }
    //endregion

    fun exVanStarted() = prefs.exVanUse
    fun exVanTransferResult() = prefs.exVanLastTransferResult

    @Suppress("MYCHECKS")
    suspend fun stopCurrentUse() = dbm.runInTransaction {
        // Clears the in-use flag on both document tables and then empties the three per-use
        // tables. Each getOrThrow stops the remaining steps at the first failing statement.
        it.exec("UPDATE FinDocuments SET InUse =0 WHERE InUse=1").getOrThrow
        it.exec("UPDATE Documents SET InUse =0 WHERE InUse=1").getOrThrow
        it.exec("DELETE FROM UseItemBalance").getOrThrow
        it.exec("DELETE FROM UseCustomerBalance").getOrThrow
        it.exec("DELETE FROM ExVanReturnReportData").getOrThrow
        // The flag is cleared only after every statement above has succeeded.
        prefs.exVanUse = false
    }

    @Suppress("MYCHECKS")
    suspend fun getUserId() = loadScalar("SELECT ID FROM user")

    @Suppress("MYCHECKS")
    suspend fun loadReportData(): ExVanReportData? =
        withContext(dispatchers.IO) {
            try {
                // IFNULL turns null columns into empty strings, so posted, received and error are
                // never missing for a stored row.
                val records = loadQuery("SELECT jobId, IFNULL(posted, '') posted, IFNULL(received, '') received, IFNULL(error, '') error FROM ExVanReturnReportData").getOrThrow
                // No row means no report has been recorded yet.
                if (records.isEmpty()) {
                    return@withContext null
                }
                // More than one row is treated as an error, and the thrown message lists every
                // row.
                if (records.size > 1) {
                    throw Throwable(
                        "Too many records received\n${records.joinToString("\n", transform = MainRepositoryLoadReportDataClosure2x1)}"
                    )
                }
                val record = records.first()
                // jobId must parse as an Int. If it does not, a MessageThrowable is thrown, then
                // logged, and null is returned.
                ExVanReportData(
                    jobId = record.opt("jobId")?.toIntOrNull() ?: throw MessageThrowable(
                        "Δεν μπόρεσε να φορτωθεί τιμή για το %s", "jobId"
                    ),
                    posted = record.opt("posted"),
                    received = record.opt("received"),
                    error = record.opt("error")
                )
            } catch (e: Throwable) {
                logError(e)
                null
            }
        }

    @Suppress("MYCHECKS")
    suspend fun sendOnlineReturnReport(data: JSONObject) =
        withContext(dispatchers.IO) {
            // Runs postOnlineReturnReport on the IO dispatcher and returns its result unchanged.
            postOnlineReturnReport(data)
        }

    @Suppress("MYCHECKS")
    suspend fun updateReportData(
        id: Int,
        posted: String? = null,
        received: String? = null,
        error: String? = null,
        init: Boolean = false
    ) = dbm.runInTransaction {
        // Delegates to the overload that takes the transaction handle. The init flag and every
        // value are forwarded as given, and the nulls are the defaults.
        updateReportData(it, init, id, posted, received, error)
    }

    @Suppress("MYCHECKS")
    suspend fun registerTransfer() =
        withContext(dispatchers.IO) {
            // The closure is invoked with the coroutine scope of the IO context.
            MainRepositoryRegisterTransferClosure2(this@MainRepository).invoke(this)
        }

    fun setTransferResult(data: String) {
        // Stores the raw result text, which exVanTransferResult later returns.
        prefs.exVanLastTransferResult = data
    }

    //region Firebase topics
    @Suppress("MYCHECKS")
    var firebaseTopics: Set<String>
        get() = prefs.firebaseTopics
        set(value) {
            prefs.firebaseTopics = value
        }

    fun unsubscribeFrom(topic: String) {
        // Unsubscribing uses the topic exactly as passed, the same as subscribeTo.
        messaging.unsubscribeFromTopic(topic)
    }

    fun subscribeTo(topic: String) {
        // The Task returned by FirebaseMessaging is not awaited, so the caller never sees whether
        // the subscription succeeded.
        messaging.subscribeToTopic(topic)
    }

    /**
     * The FirebaseMessaging instance is looked up on the first subscribe or unsubscribe call.
     */
    private val messaging: FirebaseMessaging by lazy {
        FirebaseMessaging.getInstance()
    }

    @Suppress("MYCHECKS")
    suspend fun loadAllCompanyTins() = runCatching {
        // Companies whose TIN column cannot be read are left out of the list.
        loadQuery(SQL_GET_ALL_TINS).getOrThrow.mapNotNull { it.opt("TIN") }
    }
    //endregion

    fun getLastSync() = prefs.lastSyncTimeStamp
    fun getLastImageSync() = prefs.lastSyncImages
    /**
     * A failed size lookup is reported as 0 bytes.
     */
    fun getDatabaseSize() = dbm.dbSize().getOrDefault(0L)
    fun getUseNewSync() = prefs.useNewSync

    @Suppress("NestedBlockDepth", "MYCHECKS")
    suspend fun getPendingEntities(): Result<Int> = try {
        dbm.runInConnection {
            val tables = mutableListOf<String>()
            // The first pass collects the lowercased names of every table whose CREATE statement
            // mentions RecordStatus. The counting pass runs after the cursor has been closed.
            it.query(SQL_GET_STATUS).getOrThrow.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        cursor.optString(0)?.toLower()?.let {
                            tables.add(it)
                        }
                    } while (cursor.moveToNext())
                }
            }
            var pending = 0
            // Each table adds its own pending count to a single running total.
            tables.forEach { tableName ->
                // Tables with a custom schema node count their pending records through that node
                val node: CustomSchemaTableNode? = when (tableName.toLower()) {
                    "customers" -> CustomerSchemaTableNode()
                    "documents" -> DocumentsTableNode()
                    "customercontact" -> CustomerContactSchemaTableNode(
                        CustomerSchemaTableNode(),
                        SchemaTableNode("Contacts", "ContactId")
                    )
                    else -> null
                }
                // Plain tables count rows by status. findocuments counts only OFFLINE_FINAL, and
                // every other table counts NEW and MODIFIED. Tables with a custom node sum the
                // sizes of the node's MODIFIED and NEW gather queries.
                val sql = if (node == null) {
                    if (tableName.equals("findocuments", ignoreCase = true)) {
                        val statuses = RecordStatus.OFFLINE_FINAL.value
                        "select count(*) pending from $tableName" +
                            " where RecordStatus in ($statuses)"
                    } else {
                        val statuses = RecordStatus.NEW.value.toString() + "," +
                            RecordStatus.MODIFIED.value.toString()
                        "select count(*) pending from $tableName" +
                            " where RecordStatus in ($statuses)"
                    }
                } else {
                    "select (Select count(*) pending from (" +
                        node.gatherDataQuery(UploadEntityJob.DataSyncMode.MODIFIED, false) +
                        ")) + (Select count(*) from (" +
                        node.gatherDataQuery(UploadEntityJob.DataSyncMode.NEW, false) + "))"
                }
                // A null or non-numeric count adds 0. A failed query throws, stops the loop and
                // reaches the catch below.
                pending += loadScalar(sql).getOrThrow?.toIntOrNull() ?: 0
            }
            Result.success(pending)
        }
    } catch (e: Throwable) {
        // Every failure, whether it comes from the listing or from a count, is returned as a
        // failed Result instead of a partial total.
        Result.failure(e)
    }

    @Suppress("UnnecessaryLocalVariable", "MYCHECKS")
    suspend fun getPendingJobIds() =
        dbm.runInConnection(block = MainRepositoryGetPendingJobIdsClosure2("SELECT JobID FROM GalaxyJobs WHERE Status != 2")).let { ids ->
            if (ids.hasError) Result.failure(ids.error) else Result.success(ids.value.mapNotNull { it.toIntOrNull() })
        }

    @Suppress("MYCHECKS")
    suspend fun retrieveAndUpdateJobStatus(ids: List<Int>): Result<Map<Int, Boolean>> {
        // tryTimes retries the ping. If it still throws an Exception, the server counts as
        // unreachable.
        val server = try {
            tryTimes {
                service.pingServer()
            }
            true
        } catch (error: Exception) {
            false
        }
        if (!server) {
            // With no reachable server, this fails before any status request is sent.
            return Result.failure(getString("Αδυναμία σύνδεσης με τον Server"))
        }

        val response = galaxyRequest(request = MainRepositoryRetrieveAndUpdateJobStatusResponseClosure(this, JobStatusRequest(ids)))
        if (!response.isSuccessful) {
            // The failure carries the HTTP code and message, plus the error parsed from the
            // response.
            return Result.failure("${response.code()} : ${response.message()}", getError(response))
        }
        // A successful response with no body is still a failure.
        val statuses = response.body() ?: return Result.failure("No data retrieved")
        val statusMap = mutableMapOf<Int, Boolean>()

        // The transaction closure fills statusMap from the server statuses, and the filled map is
        // returned.
        dbm.runInTransaction(block = MainRepositoryRetrieveAndUpdateJobStatusClosure2(this, statuses, statusMap))
        return Result.success(statusMap)
    }

    suspend fun countUsedDocuments() = runCatching {
        // A null or non-numeric count becomes a failure with a localized message.
        loadScalar(SQL_COUNT_USED).getOrThrow?.toIntOrNull() ?: throw Throwable(getString("Λήφθηκε μη έγκυρη τιμή"))
    }

    suspend fun countUnsentDocuments() = runCatching {
        // Counts in-use rows in both document tables whose RecordStatus is not 1, 6 or 7 and whose
        // Status is not 2.
        loadScalar(SQL_COUNT_UNSENT_USED).getOrThrow?.toIntOrNull() ?: throw Throwable(getString("Λήφθηκε μη έγκυρη τιμή"))
    }

    /**
     * [progressListener] receives a progress message and the progress (0..100).
     * Returns -1 when the server asks for a retry and -2 when the downloaded file size doesn't match.
     */
    @Suppress("SwallowedException", "MYCHECKS")
    suspend fun retrieveImageFiles(
        name: String,
        localPath: String,
        progressListener: ((String, Int) -> Unit)?
    ): Result<Int> {
        // The random UUID name keeps downloads into the same folder apart. The finally block
        // removes this temporary archive.
        val file = File(localPath, UUID.randomUUID().toString().plus(".zipped"))
        return try {
            progressListener?.invoke(getString("Αρχικοποίηση λήψης %s", name), 0)

            val response: Response<ResponseBody> = galaxyRequest { token, device ->
                service.retrieveFile(token, device, name)
            }
            if (!response.isSuccessful) {
                val error = getError(response)
                val errorMessage = error.message
                val serverError = response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR
                // Only an HTTP 500 whose error message contains "Please try again" is reported as
                // success(-1), so the caller can retry. Every other error response becomes a
                // failure.
                if (serverError && errorMessage != null && "Please try again" in errorMessage) {
                    return Result.success(-1)
                }
                throw Throwable(response.message(), error)
            }
            val body = response.body() ?: return Result.failure(
                getString("Η απάντηση του διακομιστή ήταν άδεια")
            )
            // use closes the response body once the stream has been saved or has failed.
            body.use { body ->
                progressListener?.invoke(
                    getString("Λήψη αρχείου %s", name), 10
                )
                // The expected size is worked out from the response and body, and is passed to
                // saveStream as the total for progress.
                val size = calculateSize(response, body)
                LogCat.log { "Downloading $name: $size bytes" }
                fm.saveStream(
                    stream = body.byteStream(), fileName = file.path, total = size,
                    progressListener = MainRepositoryRetrieveImageFilesInlinedUseLambda2(size, this, progressListener, name, response, file)
                ).getOrThrow
            }
            // Once the whole stream is saved, progress is reported as 50.
            progressListener?.invoke(getString("Λήψη αρχείου %s", name), 50)
            val fileSize = fm.getFileSize(file.path).value
            // A missing header becomes an empty string, which cannot contain the size, so the
            // result is -2. For example, a header of 2048 and a saved file of 2048 bytes lets the
            // unzip go ahead.
            val header = response.raw().headers["X-Original-Content-Length"] ?: ""
            if (header.contains(fileSize.toString())) {
                // The archive is unpacked into localPath. Only a successful unzip updates the last
                // image sync time, and the unzip Result is what gets returned.
                fm.unzipFile(file.path, localPath, MainRepositoryRetrieveImageFilesResultClosure(this, progressListener, name)).also {
                    if (!it.hasError) prefs.lastSyncImages = System.currentTimeMillis()
                }
            } else {
                Result.success(-2)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            // The cleanup runs on success, failure and the early returns alike, and its own errors
            // are ignored.
            tryIgnored { MainRepositoryRetrieveImageFilesClosure3(this, localPath, file)() }
        }
    }

    @Suppress("MYCHECKS")
    fun removeImageFiles(localPath: String) {
        tryIgnored {
            // Deletes files in localPath whose names match the regex, meaning names ending in
            // .jpg. Errors are ignored.
            fm.deleteFiles("^.+[.]jpg$", localPath)
        }
    }

    @Suppress("MYCHECKS")
    suspend fun downloadAllConfigs() =
        withContext(dispatchers.IO) {
            // Runs the download of all configurations on the IO dispatcher and returns its result.
            downloadAllConfigsBody()
        }
    //endregion

    //region Company Selection
    fun getWarehouseId() = prefs.warehouseId.toUUIDOrNull()
    fun getSiteId() = prefs.companySiteId.toUUIDOrNull()

    @Suppress("MYCHECKS")
    suspend fun loadCompanyTin(): Result<String?> = runCatching {
        // With no company selected, the function returns a failure directly, without running any
        // query.
        val companyId = getCompanyId()?.toString()
            ?: return Result.failure("Load Company Tin: No Company Selected")
        // The company id is pasted into the SQL text in place of the @COMPANY_ID placeholder.
        val query = SQL_GET_TIN.replace(VAR_COMPANY_ID, companyId)
        loadScalar(query).getOrThrow
    }

    @Suppress("MYCHECKS")
    suspend fun loadCompanyName(): Result<String?> = runCatching {
        val companyId = getCompanyId()?.toString()
            ?: return Result.failure("Load CompanyName: No Company Selected")
        val query = SQL_GET_TITLE.replace(VAR_COMPANY_ID, companyId)
        loadScalar(query).getOrThrow
    }

    /**
     * @return name, username
     */
    @Suppress("MYCHECKS")
    suspend fun loadUserInfo(): Result<Pair<String?, String?>> = runCatching {
        val companyId = getCompanyId()?.toString()
            ?: return Result.failure("Load User Info: No Company Selected")
        val query = SQL_GET_USER_INFO.replace(VAR_COMPANY_ID, companyId)
        val ret = loadSingleLineQuery(query).getOrThrow
        ret.opt("name") to ret.opt("username")
    }

    @Suppress("MYCHECKS")
    suspend fun loadUserImage() = runCatching {
        // The user picture is read as raw bytes, with no query arguments.
        loadByteArray(SQL_GET_USER_IMAGE, arrayOf()).getOrThrow
    }

    @Suppress("NestedBlockDepth", "MYCHECKS")
    suspend fun saveCompanySelections(companyId: UUID, siteId: UUID, warehouseId: UUID): Result<Unit> =
        try {
            // Each title lookup must find a row. The company must be active, the site must be
            // non-system and belong to the company, and the warehouse must belong to both.
            // Otherwise the lookup throws with the missing id.
            val companyName = loadScalar(
                //language=roomsql
                "SELECT Title FROM Companies WHERE CompanyId = '$companyId' AND Active=1"
            ).getOrThrow
                ?: throw Throwable(getString("Μη έγκυρος τίτλος για την εταιρεία με id %s", companyId.toString()))

            val siteName = loadScalar(
                //language=roomsql
                "SELECT Title FROM CompanySites " +
                    "where CompanyId = '$companyId' AND CompanySiteId = '$siteId' AND IsSystem=0"
            ).getOrThrow
                ?: throw Throwable(getString("Μη έγκυρος τίτλος για το site με id %s", siteId.toString()))

            val wareHouseName = loadScalar(
                //language=roomsql
                "SELECT Description FROM Warehouses " +
                    "WHERE CompanyId = '$companyId' AND CompanySiteId = '$siteId' AND WarehouseId = '$warehouseId' "
            ).getOrThrow
                ?: throw Throwable(getString("Μη έγκυρη περιγραφή για την αποθήκη με id %s", warehouseId.toString()))

            // INSERT OR REPLACE replaces any existing row that conflicts on a unique constraint,
            // instead of failing.
            execute(
                "INSERT OR REPLACE INTO CompanyDefaults (CompanyId, CompanySiteId, WarehouseId) VALUES (?, ?, ?)",
                arrayOf(companyId.toString(), siteId.toString(), warehouseId.toString())
            ).getOrThrow

            // The database row and these settings are written before preferences, so the
            // preference fields change only after every earlier step has succeeded.
            setPref("companyId", companyId.toString()).getOrThrow
            setPref("siteId", siteId.toString()).getOrThrow
            setPref("warehouseId", warehouseId.toString()).getOrThrow

            prefs.companyId = companyId.toString()
            prefs.companyName = companyName
            prefs.companySiteId = siteId.toString()
            prefs.companySiteName = siteName
            prefs.warehouseId = warehouseId.toString()
            prefs.warehouseName = wareHouseName
            Result.success()
        } catch (e: Exception) {
            Result.failure(e)
        }

    @Suppress("MYCHECKS")
    suspend fun clearCompanySelections() =
        dbm.runInConnection {
            // Clearing to empty strings makes getSiteId and getWarehouseId return null afterwards.
            // The preferences are cleared before the table is emptied.
            prefs.companyId = ""
            prefs.companyName = ""
            prefs.companySiteId = ""
            prefs.companySiteName = ""
            prefs.warehouseId = ""
            prefs.warehouseName = ""
            it.exec("DELETE FROM CompanyDefaults")
            Result.success()
        }

    @Suppress("MYCHECKS")
    suspend fun loadCompanyDefaults(companyId: UUID) =
        dbm.runInConnection(block = MainRepositoryLoadCompanyDefaultsClosure2(companyId))
    //endregion

    //region Calendar Notifications
    @Suppress("MYCHECKS")
    suspend fun getCalendarNotificationData() = runCatching {
        // The reminders model is loaded on every call and is not cached.
        val query = loadQueryInfo("anew/models/notification_reminders.tbd").getOrThrow.query
        val records = loadQuery(query).getOrThrow
        // No rows gives an empty list, and the column checks are skipped.
        if (records.isEmpty()) return@runCatching listOf()
        // Only the first record's keys are checked. The title, message and time columns must all
        // be present, or the load fails with a localized message.
        val columns = records.first().keys
        if (!columns.contains("title")) {
            throw Throwable(getString("Δεν βρέθηκε η στήλη title στην εντολή φόρτωσης ειδοποιήσεων"))
        }
        if (!columns.contains("message")) {
            throw Throwable(getString("Δεν βρέθηκε η στήλη message στην εντολή φόρτωσης ειδοποιήσεων"))
        }
        if (!columns.contains("time")) {
            throw Throwable(getString("Δεν βρέθηκε η στήλη time στην εντολή φόρτωσης ειδοποιήσεων"))
        }
        // Rows with no title, or with a time that does not parse in the yyyy-MM-dd'T'HH:mm:ss
        // format, are skipped. requestCode is the row position plus one, so skipped rows leave
        // gaps: if row 0 is skipped, row 1 gets 2.
        records.mapIndexedNotNull { index, record ->
            if (record["title"] == null || (record["time"]?.toDate("yyyy-MM-dd'T'HH:mm:ss") == null)) {
                return@mapIndexedNotNull null
            }
            NotificationData(
                title = record["title"]!!,
                message = record["message"].orEmpty(),
                time = record["time"]!!.toDate("yyyy-MM-dd'T'HH:mm:ss")!!,
                requestCode = index + 1
            )
        }.filterNotNull()
    }
    //endregion

    //region Constant plans
    /** The visit-plan assignments of the day of [date], as the plans model defines them. */
    suspend fun loadConstantPlansFor(date: Date): Result<List<ConstantPlanAssignmentEntity>> = runCatching {
        // This uses the same main_plans.tbd model as loadPlans, but fills the variables through a
        // map with a date-only yyyy-MM-dd value.
        val query = loadQueryInfo(PATH_CONSTANT_PLANS, mapOf("date" to date.toString("yyyy-MM-dd"))).getOrThrow.query
        // Every row is mapped through fromCursor. The cursor is closed by use, and the inner
        // Result is unwrapped so that errors reach runCatching.
        dbm.runInConnection { db ->
            db.query(query).getOrThrow.use { cursor ->
                val plans = mutableListOf<ConstantPlanAssignmentEntity>()
                if (cursor.moveToFirst()) {
                    do {
                        plans.add(ConstantPlanAssignmentEntity.fromCursor(cursor))
                    } while (cursor.moveToNext())
                }
                // toList hands the caller a copy instead of the mutable list.
                Result.success(plans.toList())
            }
        }.getOrThrow
    }

    /** One visit-plan assignment by its id. */
    suspend fun loadConstantPlan(assignmentId: UUID): Result<ConstantPlanAssignmentEntity> = runCatching {
        dbm.runInConnection { db ->
            db.query(SQL_GET_CONSTANT_PLAN, arrayOf(assignmentId.toString())).getOrThrow.use { cursor ->
                if (!cursor.moveToFirst()) throw Throwable("No visit plan assignment $assignmentId")
                Result.success(ConstantPlanAssignmentEntity.fromCursor(cursor))
            }
        }.getOrThrow
    }
    //endregion

    //region Company Selection
    @Suppress("MYCHECKS")
    suspend fun getAllCompanies() = dbm.runInConnection {
        // Delegates to getAllCompanies on the connection and returns its result.
        it.getAllCompanies()
    }

    @Suppress("MYCHECKS")
    suspend fun getCompanySites(companyId: UUID): Result<Map<UUID, String>> {
        val map = mutableMapOf<UUID, String>()
        // The closure fills map from the sites of the given company and returns it through the
        // connection's Result.
        return dbm.runInConnection(block = MainRepositoryGetCompanySitesClosure2(companyId, map))
    }

    @Suppress("MYCHECKS")
    suspend fun getSiteWarehouses(companyId: UUID, companySiteId: UUID): Result<Map<UUID, String>> {
        val map = mutableMapOf<UUID, String>()
        // The closure fills map from the warehouses of the given company and site.
        return dbm.runInConnection(block = MainRepositoryGetSiteWarehousesClosure2(companyId, companySiteId, map))
    }

    @Suppress("MYCHECKS")
    suspend fun getMainWarehouse(companyId: UUID) = runCatching {
        // An empty result gives a pair of nulls. A WarehouseMain value that is not a UUID gives a
        // null id but keeps the description.
        val map = loadSingleLineQuery(SQL_GET_MAIN_WAREHOUSE.replace(VAR_COMPANY_ID, companyId.toString())).getOrThrow
        when {
            map.isEmpty() -> null to null
            else -> Pair(map.opt("WarehouseMain")?.toUUIDOrNull(), map.opt("Description"))
        }
    }
    //endregion

    companion object {
        /**
         * This is a plain text token. Each query below has it replaced by the company id before it
         * runs.
         */
        private const val VAR_COMPANY_ID = "@COMPANY_ID"

        private const val SQL_GET_TIN = "SELECT TIN FROM Companies c WHERE c.CompanyId= '$VAR_COMPANY_ID'"
        private const val SQL_GET_TITLE = "SELECT title FROM Companies WHERE CompanyId= '$VAR_COMPANY_ID'"
        private const val SQL_GET_USER_IMAGE = "select Picture from user"
        private const val PATH_CONSTANT_PLANS = "anew/models/main_plans.tbd"
        /**
         * The assignment id is bound as a parameter. The inner join means an assignment whose
         * contact is missing is not found.
         */
        private const val SQL_GET_CONSTANT_PLAN = "SELECT cpa.ConPlanAssignmentId, cpa.ConstRoutePlanID, cpa.ConstantId, " +
            "cpa.ContactId, cpa.AddressId, cpa.planIndex, cpa.Start, c.Name AS showField " +
            "FROM ConPlanAssignments cpa INNER JOIN Contacts c ON c.ContactId = cpa.ContactId " +
            "WHERE cpa.ConPlanAssignmentId = ?"
        const val TAG = "MainRepository"
        private const val SQL_GET_ALL_TINS = "SELECT TIN FROM Companies "
        /**
         * Joins the logged-in user through Resources to Personnel with RoleTypeId 2 in the chosen
         * company.
         */
        private const val SQL_GET_USER_INFO = "select Description name, FullName username from user" +
            " inner join Resources on user.ResourceId = Resources.ResourceId " +
            " inner join Personnel on Resources.ERPLinkId = personnel.MediatorId " +
            " where user.LoginName = (select u.LoginName from User u)" +
            " and personnel.RoleTypeId = 2 " +
            " and Personnel.companyId = '$VAR_COMPANY_ID'"

        /**
         * The left joins return the user row even when there is no setting or warehouse, so the
         * values can be null.
         */
        private const val SQL_GET_MAIN_WAREHOUSE =
            "select WarehouseMain , wh.Description from user u" +
                " left join ConfigUserSettings cfg on u.ID = cfg.UserId and cfg.companyId = '$VAR_COMPANY_ID'" +
                "left join Warehouses wh on wh.WarehouseId = cfg.WarehouseMain"

        //language=roomsql
        private val SQL_GET_STATUS = "select name from sqlite_master where type ='table' " +
            "and upper(sql) like '%" + "RecordStatus".toUpper() + "%'"

        private const val SQL_GET_ALL_COMPANIES = "SELECT * FROM companies WHERE Active=1"
        private const val SQL_GET_COMPANY_SITES = "SELECT * FROM CompanySites where CompanyId = ? AND IsSystem=0"
        /**
         * Only leaf warehouses are listed, meaning those that no warehouse names as its parent.
         * ifNull stops a null parent id from making NOT IN match nothing.
         */
        private const val SQL_GET_WAREHOUSES =
            "SELECT WarehouseId, Description FROM Warehouses WHERE CompanyId = ? AND CompanySiteId = ? " +
                "AND WarehouseId NOT IN (SELECT ifNull(WarehouseParentId,'') FROM Warehouses) ORDER BY Description"

        private const val SQL_GET_COMPANY_DEFAULTS = "SELECT * FROM CompanyDefaults WHERE CompanyId = ?"
        /**
         * union all stacks both document tables before counting, so in-use rows from each table
         * are all counted.
         */
        private const val SQL_COUNT_USED =
            "SELECT count(*) from (select InUse as inUse from Documents union all select InUse as inUse from FinDocuments ) where inUse = 1"
        /**
         * Uses the same union as the used count, with the extra status filters applied after the
         * union.
         */
        private const val SQL_COUNT_UNSENT_USED =
            "SELECT count(*) from (select RecordStatus as RecordStatus , InUse as inUse, Status as status from Documents union all select RecordStatus as RecordStatus , InUse as inUse, Status as status from FinDocuments) where RecordStatus not in (1,6,7) and Status not in (2) and inUse = 1"
    }
}
