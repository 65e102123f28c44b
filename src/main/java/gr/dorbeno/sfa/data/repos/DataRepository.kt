/*
 * Exposes a repository for the app's data: it combines local SQL queries, remote requests,
 * preferences, asset copying and command building, and wraps each result in Result or a nullable
 * error string. Suspend methods do the work, and the deprecated Sync wrappers block the calling
 * thread with runBlocking until the matching suspend call finishes. buildCommand relies on
 * checkForException to reject a row before any command parameters are resolved against it.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.WeatherService
import gr.dorbeno.sfa.data.api.entities.DynamicViewReport
import gr.dorbeno.sfa.data.api.entities.WeatherInfo
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Handles data operations.
 * Acts as a mediator between [DBManager], [IClient] and [IPreferences].
 */
@Suppress("MemberVisibilityCanBePrivate")
class DataRepository(application: Application,
                     dbManager: DBManager,
                     fileManager: FileManager,
                     preferences: IPreferences,
                     client: IClient,
                     btm: BTManager) : AppRepository(application, dbManager, fileManager, preferences, client, btm) {

    /**
     * Keeps the constructor's preferences under its own name; bcReadInterval reads and writes
     * through it.
     */
    private val mainPrefs: IPreferences = preferences

    private val weather: WeatherService = client.weatherService

    @Deprecated("Support function to login synchronously, use plain login",
            ReplaceWith("runBlocking { login(userName, password) }"))
    /**
     * Blocks the calling thread until doLogin returns, so it should not be called on the main
     * thread.
     */
    fun loginSync(userName: String, password: String): String? = runBlocking { doLogin(userName, password) }

    var exVanUse: Boolean
        get() = prefs.exVanUse
        set(value) {
            prefs.exVanUse = value
        }

    /**
     * The preference holds the interval as text, so the getter parses it with toLong and throws
     * NumberFormatException if the stored text is not numeric.
     */
    var bcReadInterval: Long
        get() = mainPrefs.bcReadInterval.toLong()
        set(value) {
            // Stored back as decimal text, for example 500 becomes "500".
            mainPrefs.bcReadInterval = value.toString()
        }

    suspend fun getWeatherInfo(lat: String, lng: String): Result<WeatherInfo> {
        return try {
            // Any exception from the weather call becomes a failed Result instead of propagating.
            Result.success(weather.getWeatherInfo(lat, lng))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getDynamicViewForEntity(root: String, entity: String): Result<List<DynamicViewReport>> {
        // galaxyRequest supplies the token and device identifier that the dynamic views call
        // needs.
        val response = galaxyRequest { token, device ->
            service.getDynamicViews(token, device, root, entity)
        }
        if (response.isSuccessful)
            return Result.success(response.body()!!)
        else {
            // The failure message joins the HTTP status code and message, for example "404 : Not
            // Found", and getError adds the parsed error body.
            return Result.failure("${response.code()} : ${response.message()}", getError(response))
        }
    }

    @Deprecated("Should use suspend version", ReplaceWith("getDashboardsForEntity"))
    @Throws(InterruptedException::class)
    fun getDashboardsForEntitySync(entity: String): Result<Map<String, String>> = runBlocking { getDashboardsForEntity(entity) }

    suspend fun getDashboardsForEntity(entity: String): Result<Map<String, String>> {
        // Single quotes in the entity name are doubled so the literal stays valid SQL, so O'Brien
        // becomes 'O''Brien'.
        val sql = "SELECT DashboardId, Description FROM ConfigDashboards WHERE EntityName = '${entity.replace("'", "''")}'"
        return try {
            LogCat.log(DataRepositoryGetDashboardsForEntityClosure2(sql))
            val mapList = loadQuery(sql).getOrThrow
            // Rows without a dashboard id are skipped
            val map = mapList.mapNotNull {
                val values = it.values.toList()
                // The first value of each row is taken as the id and the second as the
                // description; a null description becomes an empty string.
                val id = values[0]
                val description = values[1] ?: ""
                id?.let { key -> key to description }
            }.toMap()
            Result.success(map)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * The copy runs on the IO dispatcher. It returns null on success and otherwise the error
     * message, or the exception class name when there is no message.
     */
    suspend fun copyDatabase(): String? = withContext(Dispatchers.IO) {
        try {
            // The asset is written to the app's database path under the same file name.
            val desFile = app.getDatabasePath("test.db")
            LogCat.log(DataRepositoryCopyDatabaseClosure2x1)
            app.assets.open("test.db").use {
                val result = fm.saveStream(it, desFile, -1)
                if (result.hasError) {
                    // A failed save is rethrown so that the catch block below turns it into the
                    // returned string.
                    throw result.error!!
                } else {
                    LogCat.log(DataRepositoryCopyDatabaseClosure2x2x1)
                }

            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return@withContext e.message ?: e.javaClass.name
        }
        null
    }

    override suspend fun loadConfigurationFileData(path: String): Result<String> {
        // Only delegates to the parent implementation.
        return super.loadConfigurationFileData(path)
    }


    suspend fun buildCommand(cmd: String,
                             params: List<PassedParamForCommand>,
                             data: CursorRow,
                             exception: SelectorsGroupDefinition? = null): Result<AppCommand> {
        return try {
            // When a guard definition is given, a non-empty message from it aborts the build, and
            // that message becomes the failure.
            exception?.let {
                checkForException(it, data)?.let {
                    throw Throwable(it)
                }
            }

            // Parameters are cloned so that resolving bindings below changes only the copies,
            // never the caller's list.
            val newParams = arrayListOf(*params
                    .map {
                        (it.clone as PassedParamForCommand)
                    }.toTypedArray())
            val browser = RowColumnBrowser(data)

            newParams.forEach {
                // Each value is resolved against the columns of the given row.
                it.value = DataBindingResolver.resolve(it.value, browser)
            }
            newParams.forEach {
                LogCat.log(DataRepositoryBuildCommandClosure5x1(it))
            }
            val command = withContext(dispatchers.io) {
                // A null from CommandFactory means the command name is not recognised, so it is
                // turned into an exception that names cmd.
                CommandFactory.createCommand(cmd, newParams) ?: throw Exception(getString("Άγνωστη εντολή %s", cmd))
            }
            Result.success(command)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * An empty message counts the same as null, so only a non-empty evaluation result blocks the
     * command.
     */
    fun checkForException(exception: SelectorsGroupDefinition?, contextRow: CursorRow): String? {
        if (exception == null) return null
        val message = exception.evaluate(contextRow)
        return if (message.isNullOrEmpty()) null else message
    }

    @Deprecated("Support method, to be removed in favor of pingServer", ReplaceWith("runBlocking { pingServer() }"))
    fun pingServerSync(): Boolean = runBlocking { pingServer() }

    @Deprecated("Support method, to be removed in favor of refreshToken", ReplaceWith("runBlocking { refreshToken(force) }"))
    fun refreshTokenSync(force: Boolean = false): String? = runBlocking { refreshToken(force) }

    @Deprecated("Support method, to be removed in favor of getWeatherInfo", ReplaceWith("runBlocking { getWeatherInfo(lat, lng) }"))
    fun getWeatherInfoSync(lat: String, lng: String): Result<WeatherInfo> = runBlocking { getWeatherInfo(lat, lng) }

    companion object {
        /**
         * Fixed tag string for this class.
         */
        const val TAG = "DataRepository"
    }
}
