/*
 * Expands text bindings into concrete strings. {{column}} and $column are read from a row browser.
 * @commands are read from device state, stored settings or single-row database queries. Text
 * wrapped in # or * is expanded token by token, and # text is then evaluated as a math formula.
 * resolve handles one binding, while resolveEverything and resolveParameters replace every binding
 * found inside a larger string; all of these routes end in resolveInner, which picks the source by
 * the binding's prefix. The last known location is kept in two shared fields that
 * updateLastLocation writes and that the location commands read.
 */
package gr.dorbeno.sfa.utils.databindings

import android.content.res.Configuration
import android.location.Location

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.ShiftData
import gr.dorbeno.sfa.db.SFAConstants
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.appparams.AppParams
import gr.dorbeno.sfa.utils.appparams.AppSettings
import gr.dorbeno.sfa.utils.databindings.columnbrowser.ColumnDataBrowser
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.moshi

import java.util.Calendar
import java.util.Random
import java.util.UUID
import java.util.regex.Pattern

import org.mariuszgromada.math.mxparser.Expression

object DataBindingResolver {
    /**
     * Last reported coordinates. updateLastLocation sets both together or clears both, so they are
     * either both null or both set.
     */
    private var sLatitude: Double? = null
    private var sLongitude: Double? = null

    /**
     * Chooses what resolveDataColumn does when a {{column}} or $column is missing from the browser
     * and no default was given. Silent yields null quietly. Report sends a translated error to
     * ErrorReporter and then yields null. Throw raises a Throwable carrying the same message.
     */
    enum class ResultOutput {
        Silent,
        Report,
        Throw
    }

    /**
     * Resolves a binding.
     * If the binding is contained within hashes, the bindings inside it are resolved and the formula is calculated.
     * If the binding is contained within stars, the bindings inside it are resolved without calculating anything.
     * @param binding the binding to be resolved
     * @param columnBrowser the browser to use if the binding is a column
     * @param defaultValue the value to use if the binding can't be resolved
     * @param result how to handle a column that can't be found: silently, by reporting it or by throwing
     * @return the resolved binding, or null if it couldn't be resolved
     */
    @JvmOverloads @JvmStatic
    fun resolve(
        binding: String?,
        columnBrowser: ColumnDataBrowser? = null,
        defaultValue: String? = null,
        result: ResultOutput = ResultOutput.Report
    ): String? {
        // A null binding returns before settings are read. An empty string falls through to
        // resolveInner and comes back unchanged.
        if (binding == null) {
            return null
        }

        // Settings are read once here and passed down, so every token inside a wrapped formula is
        // resolved against this one object.
        val preferences = AppSettings.instance()

        // The length check keeps a lone "#" or "*" from counting as wrapped, since such a string
        // both starts and ends with the marker. That input goes to resolveInner as plain text.
        val wrappedHash = binding.startsWith("#") && binding.endsWith("#") && binding.length > 1
        val wrappedStar = binding.startsWith("*") && binding.endsWith("*") && binding.length > 1
        if (wrappedHash || wrappedStar) {
            var inner = binding.substring(1, binding.length - 1)
            // The passes run in a fixed order: {{ }}, then @, then $. Text produced by one pass is
            // scanned again by the later ones, so a column value containing @ or $ is expanded
            // further. Example: "#{{Qty}} * 2#" with Qty = 3 becomes "3 * 2" here.
            if (inner.contains("{{")) {
                inner = resolveEverythingInner(
                    inner, columnBrowser, null,
                    "\\{\\{[^\\s\\}]*\\}\\}", preferences, result
                )
            }
            // The @ and $ patterns take every following non-space character, so bindings are
            // delimited by whitespace. In "@nowTS+1" the whole run is one key, which matches no
            // command and falls through to the settings lookups.
            if (inner.contains("@")) {
                inner = resolveEverythingInner(
                    inner, columnBrowser, null,
                    "\\@\\S*", preferences, result
                )
            }
            if (inner.contains("$")) {
                inner = resolveEverythingInner(
                    inner, columnBrowser, null,
                    "\\$\\S*", preferences, result
                )
            }
            if (wrappedStar) {
                // This is a pure expression, don't try to calculate it, just resolve pending bindings.
                return inner
            }
            // mXparser yields NaN for text it cannot evaluate, such as a binding that stayed
            // unresolved. Both NaN and an exception therefore map to defaultValue, or to the text
            // "NaN" when no default was given.
            try {
                // Try to calculate the math expression
                val calculated = Expression(inner).calculate()
                return if (calculated.isNaN()) {
                    if (defaultValue != null) {
                        defaultValue
                    } else {
                        "NaN"
                    }
                } else {
                    // Double.toString keeps a fractional part, so the "3 * 2" example returns
                    // "6.0", not "6".
                    calculated.toString()
                }
            } catch (t: Exception) {
                return if (defaultValue != null) {
                    defaultValue
                } else {
                    "NaN"
                }
            }
        }
        // Bare bindings skip formula handling. Here defaultValue matters only when a column is
        // missing.
        return resolveInner(binding, columnBrowser, defaultValue, preferences, result)
    }

    /**
     * Chooses the source by the binding's prefix. Text that matches no branch is returned
     * unchanged, and that includes {{ }} or $ bindings when no browser is given; callers can tell
     * such text apart from a resolved value only by comparing it with the input. A return inside a
     * command branch leaves this method immediately with that value.
     */
    private fun resolveInner(
        binding: String,
        columnBrowser: ColumnDataBrowser?,
        defaultValue: String?,
        settings: IPreferences,
        result: ResultOutput
    ): String? {
        var resolved: String? = binding
        // {{Qty}} and $Qty both read the column Qty. The full binding is passed along only for the
        // error message.
        if (columnBrowser != null && binding.startsWith("{{") && binding.endsWith("}}")) {
            val column = binding.substring(2, binding.length - 2)
            resolved = resolveDataColumn(binding, columnBrowser, defaultValue, column, result)
        } else if (columnBrowser != null && binding.startsWith("$")) {
            val column = binding.substring(1)
            resolved = resolveDataColumn(binding, columnBrowser, defaultValue, column, result)
        } else if (binding.startsWith("@")) {
            // Arguments follow the command after | separators, as in "@getDuration|5". Only the
            // text before the first | selects the branch, so the other commands ignore any
            // arguments.
            val parts = binding.split("|")
            val cmd = parts.getOrNull(0)
            val cmdParams = parts.drop(1)
            when (cmd) {
                "@isLandscape" -> {
                    val resources = SFA.Application.resources
                    resolved = (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE).toString()
                }
                "@isPortrait" -> {
                    val resources = SFA.Application.resources
                    resolved = (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT).toString()
                }
                "@latitude" -> {
                    // Returns the literal text "null", not a null reference, while no location is
                    // stored.
                    resolved = if (sLatitude != null) {
                        sLatitude.toString()
                    } else {
                        "null"
                    }
                }
                "@longitude" -> {
                    resolved = if (sLongitude != null) {
                        sLongitude.toString()
                    } else {
                        "null"
                    }
                }
                "@hasLocation" -> {
                    // True only when both coordinates are present. updateLastLocation always sets
                    // or clears them as a pair.
                    resolved = (sLongitude != null && sLatitude != null).toString()
                }
                "@exVanUse" -> {
                    // Matching is case-sensitive, so both spellings are listed and read the same
                    // setting.
                    resolved = settings.exVanUse.toString()
                }
                "@exvanuse" -> {
                    resolved = settings.exVanUse.toString()
                }
                "@autoSendFinDoc" -> {
                    try {
                        // A blank company id returns null from resolveInner straight away. A query
                        // failure maps to "true".
                        val siteId = settings.companyId
                        if (siteId.trim { it <= ' ' } == "") {
                            return null
                        }
                        val query =
                            "SELECT AutoSendFinDocs FROM Configs WHERE CompanyId = '$siteId'"
                        val result: SingleLineQueryResult = SingleLineQueryResult().executeQuery(query)
                        resolved = (result.string ?: "1" == "0").toString()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        resolved = "true"
                    }
                }
                "@hasOneCompany" -> {
                    try {
                        // Counts rows with IsSystem = 0. Exactly one gives "true"; zero, several
                        // or a failed query give "false".
                        val query = "SELECT COUNT(*) FROM Companies WHERE IsSystem = 0"
                        val count = SingleLineQueryResult().executeQuerySingleColumn(query) ?: "0"
                        resolved = (count == "1").toString()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        resolved = "false"
                    }
                }
                "@UserEmail" -> {
                    try {
                        val tableName = "User"
                        // Prefers AlternativeUserEmail from ConfigUserSettings, then the User
                        // Email, then an empty string. A missing row or an error also gives an
                        // empty string.
                        val query = "SELECT CASE WHEN cu.AlternativeUserEmail is not NULL THEN cu.AlternativeUserEmail " +
                                "WHEN u.Email is not NULL THEN u.Email ELSE '' END as Email " +
                                "    FROM ConfigUserSettings as cu INNER JOIN $tableName u ON cu.UserId = u.ID"
                        val userEmail = SingleLineQueryResult().executeQuerySingleColumn(query)
                        resolved = userEmail ?: ""
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        resolved = ""
                    }
                }
                "@UserId" -> {
                    try {
                        // No row or an error gives an empty string instead of null.
                        val query = "SELECT ID FROM User"
                        val userId = SingleLineQueryResult().executeQuerySingleColumn(query)
                        resolved = userId ?: ""
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        resolved = ""
                    }
                }
                "@CountryId" -> {
                    try {
                        val tableName = "Country"
                        // Looks the country up by a fixed code. An empty string stands for no
                        // match or a failure.
                        val queryCountryId = "SELECT CountryId FROM $tableName WHERE Code='GR' "
                        val countryId = SingleLineQueryResult().executeQuerySingleColumn(queryCountryId)
                        resolved = countryId ?: ""
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        resolved = ""
                    }
                }
                "@WarehouseName" -> {
                    // A blank warehouse id yields an empty string without querying.
                    val warehouseId = settings.warehouseId
                    if (warehouseId.isBlank()) {
                        resolved = ""
                    } else {
                        try {
                            val query = "SELECT Description FROM Warehouses WHERE WarehouseId = '$warehouseId'"
                            val warehouseName = SingleLineQueryResult().executeQuerySingleColumn(query)
                            resolved = warehouseName ?: ""
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            resolved = ""
                        }
                    }
                }
                "@userContactId" -> {
                    // This query has no try block, so a database error reaches the caller. The
                    // CASE yields a contact id only when the activity type with ActivityKindId 12
                    // has SetOwnersAccOnCr = 1; otherwise it yields an empty string.
                    val query = "SELECT CASE WHEN at.SetOwnersAccOnCr = 1 THEN " +
                            "    (select ContactId from Contacts c left join User u on u.ResourceId = c.ResourceId" +
                            " where c.ResourceId = u.ResourceId)  " +
                            "    ELSE '' END ContactId FROM user LEFT JOIN ActivityTypes at ON at.ActivityKindId = 12"
                    resolved = SingleLineQueryResult().executeQuery(query).string
                }
                "@orderBalance" -> {
                    resolved = settings.orderBalance
                }
                "@workShiftId" -> {
                    // currentShift holds ShiftData as JSON. The id is returned only for a parsed
                    // shift whose start is set. A blank value, JSON that fails to parse, or a
                    // shift without a start all give null.
                    val shift = settings.currentShift
                    resolved = if (shift.isNullOrBlank()) {
                        null
                    } else {
                        try {
                            val shiftData = moshi.adapter(ShiftData::class.java).fromJson(shift)
                            if (shiftData == null || shiftData.start == null) null else shiftData.id.toString()
                        } catch (e: Throwable) {
                            null
                        }
                    }
                }
                "@nowTS" -> {
                    // Milliseconds since the epoch, as text.
                    resolved = (System.currentTimeMillis()).toString()
                }
                "@nowDate" -> {
                    // Today's local date only, in the yyyy-MM-dd form.
                    val formatter = DateFormatCacher.getFastDateFormat("yyyy-MM-dd")
                    val calendar = Calendar.getInstance()
                    resolved = formatter.format(calendar.time)
                }
                "@yearStartDate" -> {
                    // Calendar months start at 0, so month 0 with day 1 gives the first day of the
                    // current year. The time fields keep their current values, but the date-only
                    // pattern drops them.
                    val cal = Calendar.getInstance()
                    cal.set(Calendar.MONTH, 0)
                    cal.set(Calendar.DATE, 1)
                    val formatter = DateFormatCacher.getFastDateFormat("yyyy-MM-dd")
                    resolved = formatter.format(cal.time)
                }
                "@nowTSFormatted" -> {
                    val timeStamp = Calendar.getInstance()
                    timeStamp.timeInMillis = System.currentTimeMillis()
                    // Local time to the second, with no zone and no milliseconds.
                    resolved = DateTimeUtils.formatDate(timeStamp, "yyyy-MM-dd'T'HH:mm:ss")
                }
                "@plate" -> {
                    val shift = settings.currentShift
                    // Uses the same shift gate as @workShiftId. A started shift's transportId then
                    // selects a ResTransportMeans description, and any failure gives null.
                    resolved = if (shift.isNullOrBlank()) {
                        null
                    } else {
                        try {
                            val shiftData = moshi.adapter(ShiftData::class.java).fromJson(shift)
                            if (shiftData == null || shiftData.start == null) {
                                null
                            } else {
                                val query =
                                    "SELECT Description FROM ResTransportMeans WHERE ResTransportMeansId = '" + shiftData.transportId + "'"
                                SingleLineQueryResult().executeQuery(query).string
                            }
                        } catch (e: Throwable) {
                            null
                        }
                    }
                }
                "@allowWork" -> {
                    try {
                        val siteId = settings.companyId
                        if (siteId.trim { it <= ' ' } == "") {
                            return null
                        }
                        // ShiftsEnabled and ShiftsMandatory are joined into a two-character flag
                        // string, with each null read as '0'; for example, "10" means enabled but
                        // not mandatory. Work is refused ("0") only when shifts are enabled,
                        // mandatory and no started shift is stored. A missing Configs row counts
                        // as "00" and gives "1".
                        val queryShift = "SELECT ifNull(ShiftsEnabled,'0') || ifNull(ShiftsMandatory,'0') " +
                                "FROM Configs " +
                                "WHERE CompanyId = '$siteId'"
                        val resultShift: SingleLineQueryResult = SingleLineQueryResult().executeQuery(queryShift)
                        val shiftFlag = resultShift.stringOrNull ?: "00"
                        val enabled = shiftFlag.substring(0, 1) == "1"
                        val mandatory = (resultShift.stringOrNull ?: "00").substring(1, 2) == "1"
                        val shift = settings.currentShift
                        val shiftData =
                            shift?.let { moshi.adapter(ShiftData::class.java).fromJson(it) }
                        resolved = if (enabled) {
                            if (mandatory && shiftData?.start == null) {
                                "0"
                            } else {
                                "1"
                            }
                        } else {
                            "1"
                        }
                    } catch (e: Throwable) {
                        // Any error gives null, including a stored shift that fails to parse or a
                        // flag string shorter than two characters.
                        resolved = null
                    }
                }
                "@allowMerch" -> {
                    // @allowMerch, @allowService and @allowExVan each read one Configs column for
                    // the current company and return its raw text. They return null when the
                    // company id is blank, no row exists or the query fails.
                    val siteId = settings.companyId
                    if (siteId.trim { it <= ' ' } == "") {
                        return null
                    }
                    val query = "SELECT merch FROM Configs WHERE CompanyId ='$siteId'"
                    resolved = try {
                        val queryResult =
                            SingleLineQueryResult()
                        queryResult.executeQuery(query)
                        if (queryResult.hasData()) queryResult.stringOrNull else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                "@allowService" -> {
                    val siteId = settings.companyId
                    if (siteId.trim { it <= ' ' } == "") {
                        return null
                    }
                    val query = "SELECT service FROM Configs WHERE CompanyId ='$siteId'"
                    resolved = try {
                        val queryResult =
                            SingleLineQueryResult()
                        queryResult.executeQuery(query)
                        if (queryResult.hasData()) queryResult.stringOrNull else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                "@allowExVan" -> {
                    val siteId = settings.companyId
                    if (siteId.trim { it <= ' ' } == "") {
                        return null
                    }
                    val query = "SELECT xVan FROM Configs WHERE CompanyId ='$siteId'"
                    resolved = try {
                        val queryResult =
                            SingleLineQueryResult()
                        queryResult.executeQuery(query)
                        if (queryResult.hasData()) queryResult.stringOrNull else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                "@oilCompany" -> {
                    val siteId = settings.companyId
                    if (siteId.trim { it <= ' ' } == "") {
                        // Unlike the other company lookups, a blank company id gives "0" here
                        // rather than null. A missing value and a failure give "0" as well.
                        return "0"
                    }
                    val query = "SELECT OilCompany FROM Companies WHERE CompanyId = '$siteId'"
                    resolved = try {
                        val oilCompanyId = SingleLineQueryResult().executeQuery(query).string
                        oilCompanyId ?: "0"
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        "0"
                    }
                }
                "@activityKindColor" -> {
                    val activityKindId: Int
                    // ActivityKindId comes from the current row. A missing browser or column gives
                    // 0, and so does a value that toInt cannot parse.
                    activityKindId = if (columnBrowser != null && columnBrowser.containsColumn("ActivityKindId")) {
                        try {
                            columnBrowser.getData("ActivityKindId").toInt()
                        } catch (e: NumberFormatException) {
                            0
                        }
                    } else {
                        0
                    }
                    resolved = SFAConstants.getColorForType(activityKindId)
                }
                "@newAccountManagerId" -> {
                    val siteId = settings.companyId
                    if (siteId.trim { it <= ' ' } == "") {
                        return null
                    }
                    // Finds the ResourceId of a user flagged with SetContactAccountManager for the
                    // current company. No such user or an error gives null.
                    val query = "SELECT User.ResourceId" +
                            " FROM ConfigUserSettings cfg" +
                            " INNER JOIN User" +
                            "    ON cfg.UserId = User.ID" +
                            " WHERE cfg.SetContactAccountManager = 1" +
                            " AND cfg.CompanyId = '$siteId' "
                    val queryResult = SingleLineQueryResult()
                    try {
                        queryResult.executeQuery(query, "ResourceId")
                        resolved = if (queryResult.hasData()) queryResult.getString("ResourceId") else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        resolved = null
                    }
                }
                "@randomLat" -> {
                    // nextFloat lies in [0, 1), so scaling by the difference of the bounds and
                    // adding the lower bound gives a uniform value between them.
                    resolved = (Random().nextFloat() * (38.028108 - 37.965516) + 37.965516).toString()
                }
                "@randomLong" -> {
                    resolved = (Random().nextFloat() * (23.787650 - 23.693218) + 23.693218).toString()
                }
                "@getDuration" -> {
                    // The duration is converted to minutes
                    val activityKindId = cmdParams.getOrNull(0)?.trim()?.toLongOrNull() ?: 0L
                    // The unit code selects a multiplier, and unknown or null units multiply by 0.
                    // Example: DefaultDuration 2 with unit 3 gives 2 * 1440 = 2880. A missing or
                    // non-numeric argument queries kind 0, and no matching row gives "0". Errors
                    // are not caught here.
                    val query =
                        "SELECT ifNull(DefaultDuration, 0) * " +
                                "   (CASE ifNull(DefaultDurationUnit, -1)" +
                                " WHEN 1 THEN 1" +
                                " WHEN 2 THEN 60" + // hours
                                " WHEN 3 THEN (24 * 60)" + // days
                                " WHEN 4 THEN (30 * 24 * 60)" + // months
                                " WHEN 5 THEN (12 * 30 * 24 * 60)" + // years
                                " ELSE 0" +
                                " END) " +
                                "  FROM ActivityTypes " +
                                " WHERE ActivityKindId = $activityKindId" +
                                " LIMIT 1"
                    val duration = SingleLineQueryResult().executeQuery(query)
                    resolved = duration.stringOrNull ?: "0"
                }
                "@newGID" -> {
                    // Each call yields a new random UUID string.
                    resolved = UUID.randomUUID().toString()
                }
                "@executionAddDays" -> {
                    val siteId = settings.companyId
                    if (siteId.trim { it <= ' ' } == "") {
                        return null
                    }
                    // Returns the raw configured day count, or null for a blank company id.
                    // Database errors are not caught and reach the caller.
                    val query =
                        "SELECT DocumentExecutionDateAddDays FROM Configs WHERE CompanyId = '$siteId'"
                    resolved = SingleLineQueryResult().executeQuery(query).string
                }
                else -> {
                    // Unknown commands are looked up by the whole binding, arguments included:
                    // first in the settings, then in AppParams. Null from both leaves the result
                    // null.
                    resolved = settings.resolve(binding)
                    if (resolved == null) {
                        resolved = AppParams.getInstance().resolve(binding)
                    }
                }
            }
        }
        return resolved
    }

    private fun resolveDataColumn(
        binding: String,
        columnBrowser: ColumnDataBrowser,
        defaultValue: String?,
        column: String,
        result: ResultOutput
    ): String? {
        var resolved = defaultValue
        if (columnBrowser.containsColumn(column)) {
            resolved = columnBrowser.getData(column)
        } else if (defaultValue == null) {
            if (column.equals("@newGID", ignoreCase = true)) {
                resolved = UUID.randomUUID().toString()
            } else {
                if (result == ResultOutput.Report) {
                    ErrorReporter.reportError(
                        Exception(
                            Localization.translate(
                                "Η στήλη %s δεν υπάρχει",
                                binding
                            )
                        )
                    )
                } else if (result == ResultOutput.Throw) {
                    throw Throwable(Localization.translate("Η στήλη %s δεν υπάρχει", binding))
                }
                resolved = null
            }
        }
        return resolved
    }

    /**
     * Tries to resolve every binding existing in the provided big string.
     * Only bindings encapsulated by two pairs of curly brackets '{{' '}}'
     * will be resolved.
     * @param bigString the string which contains bindings
     * @param columnBrowser a data browser with data, if the bindings contain columns.
     * @param result How to handle a column that can't be found.
     * 1. Silent: ignore it
     * 2. Report: report the error
     * 3. Throw: throw the error
     */
    @JvmStatic
    @JvmOverloads fun resolveEverything(
        bigString: String?,
        columnBrowser: ColumnDataBrowser?,
        result: ResultOutput = ResultOutput.Report
    ): String? {
        // Only {{ }} bindings are matched here. With a null browser the string is returned
        // untouched, because the private overload needs either a browser or extras.
        return resolveEverything(
            bigString,
            columnBrowser,
            null,
            "\\{\\{[^\\s\\}]*\\}\\}",
            result
        )
    }

    /**
     * Resolves the values of a data-row that may contain bindings
     * and then replaces all occurrences of the set of
     * parameters to the values in the bigger string that contains it.
     */
    @JvmStatic
    fun resolveParameters(bigString: String, parametersDataRow: ColumnDataBrowser): String {
        val resolved = resolveParamValues(parametersDataRow)
        return replaceParams(bigString, resolved)
    }

    private fun resolveParamValues(parametersDataRow: ColumnDataBrowser): RowColumnBrowser {
        val row = CursorRow()
        val columnNames = parametersDataRow.columnNames
        for (columnName in columnNames) {
            val value = resolve(
                parametersDataRow.getData(columnName),
                null,
                null,
                ResultOutput.Report
            )
            // A null result becomes an empty string, so every parameter column ends up with a
            // value.
            row.put(columnName, value ?: "")
        }
        return RowColumnBrowser(row)
    }

    private fun replaceParams(
        bigString: String,
        parametersDataRow: ColumnDataBrowser
    ): String {
        var result: String = bigString
        // Replacement is literal and covers every occurrence. Columns are applied one after
        // another, so a value that itself contains a [[name]] placeholder can be replaced by a
        // later column. Example: "Qty [[q]]" with q = 5 gives "Qty 5".
        for (columnName in parametersDataRow.columnNames) {
            val key = "[[$columnName]]"
            result = result.replace(key, parametersDataRow.getData(columnName))
        }
        return result
    }

    private fun resolveEverything(
        bigString: String?,
        columnBrowser: ColumnDataBrowser?,
        extras: Map<String, String>?,
        regex: String,
        result: ResultOutput
    ): String? {
        // && binds tighter than ||, so this reads as bigString == null || (no browser and no
        // extras). With no source to look keys up in, the input is returned as it is.
        if (bigString == null || columnBrowser == null && extras == null) {
            return bigString
        }
        return resolveEverythingInner(
            bigString,
            columnBrowser,
            extras,
            regex,
            AppSettings.instance(),
            result
        )
    }

    /**
     * Collects the distinct matches of regex, resolves each through resolveInner, and then
     * rewrites the string in one regex pass. Extras are consulted only when resolveInner returns
     * null. Because unresolved text comes back unchanged rather than as null, extras mostly serve
     * command keys that yield null.
     */
    private fun resolveEverythingInner(
        bigString: String,
        columnBrowser: ColumnDataBrowser?,
        extras: Map<String, String>?,
        regex: String,
        settings: IPreferences,
        result: ResultOutput
    ): String {
        // Matches are deduplicated so each distinct key is resolved once; the pattern replacement then
        // substitutes every occurrence, which also means repeated "@newGID" gets the same id
        // throughout.
        val matches = ArrayList<String>()
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(bigString)
        while (matcher.find()) {
            val match = matcher.group()
            if (!matches.contains(match)) {
                matches.add(match)
            }
        }
        val resolved = HashMap<String, String>()
        for (key in matches) {
            var replaceWith = resolveInner(key, columnBrowser, null, settings, result)
            if (replaceWith == null && extras != null) {
                replaceWith = extras[key]
            }
            // A key that resolves to null from both sources is left out of the map, so its text
            // stays as written in the output.
            if (replaceWith != null) {
                resolved[key] = replaceWith
            }
        }
        // Each match is replaced by its resolved value or by itself, and text outside bindings is
        // untouched.
        return Regex(regex).replace(bigString) { resolved[it.value] ?: it.value }
    }

    /**
     * Removes the curly brackets from the data-binding
     */
    @JvmStatic
    fun trimColumn(data: String?): String? {
        // Example: "{{Qty}}" gives "Qty". Null, empty strings and text without both brace pairs
        // are returned unchanged.
        if (data == null || data.isEmpty()) {
            return data
        }
        return if (data.startsWith("{{") && data.endsWith("}}")) {
            data.substring(2, data.length - 2)
        } else {
            data
        }
    }

    @JvmStatic
    fun updateLastLocation(location: Location?) {
        if (location == null) {
            sLatitude = null
            sLongitude = null
        } else {
            sLatitude = location.latitude
            sLongitude = location.longitude
        }
    }

    /**
     * Returns the text "null" when no location is stored, since toString on a null Double yields
     * that. getLastLongitude behaves the same way.
     */
    @JvmStatic
    fun getLastLatitude(): String {
        return sLatitude.toString()
    }

    @JvmStatic
    fun getLastLongitude(): String {
        return sLongitude.toString()
    }
}
