/*
 * Base repository for the app's data: it joins the server API, the local database manager,
 * configuration files and preferences behind suspend calls that mostly return Result instead of
 * throwing. extractGalaxyToken stores a login response's ss-id cookie in preferences together with
 * the time it arrived. galaxyRequest then passes that token and the device name to each API call,
 * and refreshToken logs in again once the cookie is over 20 minutes old. Jobs are posted with
 * sendEntity or sendEntityOnline, and the returned job id is polled through getStatusFor and
 * waitForResultFor. Database reads go through dbm connections and loadQueryData, which turns rows
 * into maps; configuration files are located by getConfigurationFilePath, listed by
 * listConfigurationFiles and parsed into objects or XML, while logError writes failures into a
 * separate errors database.
 */
package gr.dorbeno.sfa.data.repos

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.moshi.JsonAdapter
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.login.LoginActivity
import gr.dorbeno.sfa.activities.main.model.ShiftConfig
import gr.dorbeno.sfa.activities.pos.model.POSProvider
import gr.dorbeno.sfa.activities.pos.model.POSType
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.auth.AuthManager
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.AppService
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.DeviceInfo
import gr.dorbeno.sfa.data.api.entities.DeviceUpdateFirebaseData
import gr.dorbeno.sfa.data.api.entities.LoginCredentials
import gr.dorbeno.sfa.data.api.entities.PostError
import gr.dorbeno.sfa.data.api.entities.PostResponse
import gr.dorbeno.sfa.data.api.entities.PostResponseError
import gr.dorbeno.sfa.data.api.entities.RelatedDocument
import gr.dorbeno.sfa.data.api.entities.TicketMessagesResponse
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.QueryInfo
import gr.dorbeno.sfa.data.db.SuspendCursor
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.TableNodeInfo
import gr.dorbeno.sfa.data.db.ViewInfo
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.file.FileSource
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.DeviceState
import gr.dorbeno.sfa.data.repos.entities.Module
import gr.dorbeno.sfa.data.repos.entities.ShiftData
import gr.dorbeno.sfa.data.repos.entities.TicketResultData
import gr.dorbeno.sfa.data.xml.XMLLoader
import gr.dorbeno.sfa.data.xml.nodeAt
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.service.sync.download.DownloadProfileData
import gr.dorbeno.sfa.utils.XmlUtils
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.query.QueryParts
import gr.dorbeno.sfa.utils.stackTraceString
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.toUUIDOrNull
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.tryTimes
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.w3c.dom.Document
import org.xml.sax.InputSource
import retrofit2.Response

/**
 * Holds the collaborators that repository calls go through: preferences supply the token, device
 * name, company and server settings, dbm opens database connections, client supplies the API
 * service and dispatchers choose the threads, defaulting to AppDispatchers. The class is abstract,
 * so concrete repositories extend it and add their own calls.
 */
abstract class AppRepository(
    internal val app: Application,
    internal val dbm: DBManager,
    internal val fm: FileManager,
    internal val prefs: IPreferences,
    internal val client: IClient,
    internal val btm: BTManager,
    internal val dispatchers: IDispatchers = AppDispatchers
) {
    /**
     * Created on first use through the closure; getString sends every translated message through
     * it.
     */
    internal val translator: Translator by lazy(AppRepositoryTranslatorClosure2)

    /**
     * Describes the separate errors.db at version 2: creating it runs CREATE_ERROR_DB, and the
     * upgrade step is empty, so an existing errors table is left as it is.
     */
    internal val errorDbInfo = DBInfo("errors.db", 2,
        { db -> db.execSQL(CREATE_ERROR_DB) },
        { _, _, _ -> })

    /**
     * Resolved on first use, so the client's service is not requested until the first API call
     * needs it.
     */
    internal val service: AppService by lazy { client.service }

    /**
     * Built on first use; getError(json) uses it to read the message field of a PostResponse as a
     * list of errors.
     */
    internal val responseErrorListAdapter: JsonAdapter<List<PostResponseError>> by
        lazy(AppRepositoryResponseErrorListAdapterClosure2)

    /**
     * requireNotNull throws IllegalArgumentException with this message when no token is saved, so
     * galaxyRequest, sendEntity and sendEntityOnline fail at once if called before a login stored
     * the cookie.
     */
    val galaxyToken: String
        get() = requireNotNull(prefs.galaxyToken) { "No token has been saved" }

    /** The saved token, for callers that ask for it as a call. */
    @JvmName("galaxyTokenValue")
    fun getGalaxyToken(): String = galaxyToken

    /** The session token as an authorization header value. */
    protected fun getBearerToken(token: String): String = token.replace("ss-id=", "Bearer ")

    /**
     * The server settings are read from preferences on every access, so a value saved there is
     * seen by the next read without rebuilding the repository.
     */
    val serverIp get() = prefs.serverIp

    val port get() = prefs.serverPort

    val extension get() = prefs.serverExtension

    val serverUrl get() = prefs.serverUrl

    // Api

    suspend fun pingServer(): Boolean {
        // Any status below 300 counts as reachable; a 3xx or error code gives false, and so does
        // any exception coming out of tryTimes or the call itself.
        return try {
            tryTimes { service.pingServer() }.code() < 300
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns null when the saved token is still fresh and no refresh is forced, otherwise a
     * message string or whatever doLogin returns. The branches are tried in order, so a missing
     * token wins over an expired one: the stored user and password are blanked and the app
     * restarts at the login screen.
     */
    suspend fun refreshToken(force: Boolean = false): String? = try {
        when {
            // NO TOKEN SAVED: CLEAR CREDENTIALS AND RESTART
            prefs.galaxyToken == null -> {
                prefs.lastUser = ""
                prefs.lastPassword = ""
                restartApp(app)
                "RESTARTING APPLICATION"
            }
            // With the cookie older than 20 minutes (see tokenWillExpire) or force set, a new
            // login is made with the stored user and password.
            tokenWillExpire || force -> {
                // REFRESH TOKEN
                val lastUser = prefs.lastUser
                val lastPassword = prefs.lastPassword
                    // A blank user or password means no login can be attempted, so the error is
                    // reported to AuthManager and returned as the message.
                    if (lastUser.isNotBlank() && lastPassword.isNotBlank()) {
                        doLogin(lastUser, lastPassword)
                    } else {
                        AuthManager.reportError(Exception("NO CREDENTIALS"))
                        "NO CREDENTIALS"
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
                // Any exception, including one from doLogin, becomes its message or, without one,
                // the translated default text; the caller never gets a throw.
                e.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση")
            }

    /**
     * Logs in to the chosen profile with the stored user, password and device id. On success the
     * response's cookies are stored; on failure the status code is mapped to a translated message.
     */
    suspend fun connectToProfile(id: UUID): Result<Unit> = try {
            val loginInfo = LoginCredentials(prefs.lastUser,
                prefs.lastPassword, prefs.deviceId,
                id.toString())
            val response = tryTimes { service.login(loginInfo) }
            // GET RESPONSE ERROR INFO
            val errorInfo = try {
                with (response) {
                    // The error body is parsed as a PostError and compared with one parsed from an
                    // empty object {}. A body that parses to the same value as {} carries no
                    // details, so it is treated as null and the default message is used below.
                    // OkHttp lets a body be read only once, so it is read here before the
                    // branches.
                    errorBody()?.string()?.let { json -> moshi.adapter(PostError::class.java).fromJson("{}").let { empty -> moshi.adapter(PostError::class.java).fromJson(json).takeIf { it != empty } } }
                }
            } catch (e: Exception) { null }
            when {
                // The session cookie is stored before returning, so galaxyToken can be read by the
                // very next call.
                response.isSuccessful -> {
                    extractGalaxyToken(response)
                    Result.success()
                }
                // 401, 403 and 404 get fixed translated texts; every other failing code uses the
                // message from the parsed error body when there is one.
                response.code() == 401 -> Result.failure(getString("Λάθος κωδικός ή όνομα χρήστη"))
                response.code() == 403 -> Result.failure(getString("Η συσκευή δεν είναι ενεργή.\nΠαρακαλώ επικοινωνήστε με τον διαχειριστή σας"))
                response.code() == 404 -> Result.failure(getString("Αδυναμία σύνδεσης με τον Server"))
                else -> Result.failure(errorInfo?.response?.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση"))
            }
        } catch (e: Exception) {
            Result.failure(e.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση"))
    }

    // Jobs Queue ##############################################################################

    /** Adds entity to Jobs Queue
     * @param entity entity name
     * @param data request data
     * @param log set it TRUE to save request in jobs log
     * */
    suspend fun sendEntity(entity: String, data: JSONObject, log: Boolean = true, skipCP: Boolean = false): Result<List<TicketResponse>> {
        // Same conversion as getBearerToken: the ss-id= prefix of the cookie becomes Bearer, e.g.
        // ss-id=abc becomes Bearer abc.
        val token = galaxyToken.replace("ss-id=", "Bearer ")
        val body = data.toString().toRequestBody("application/json".toMediaTypeOrNull())

        var fastentry = false
        // Only a documents request is checked for fast entry, and only through the EntityID of its
        // first job. getJSONArray and getString throw JSONException when Jobs or EntityID is
        // missing, and that exception leaves this method.
        if (entity.equals("documents", ignoreCase = true)) {
            val jsonArray = data.getJSONArray("Jobs")
            val jsonDoc = (jsonArray.get(0) as? JSONObject)
            val docID = jsonDoc?.getString("EntityID")
            if (!docID.isNullOrBlank()) {
                // Documents whose type is marked as fast entry are flagged in the request
                val query = "SELECT cet.FastEntry fastDoc FROM Documents d LEFT JOIN CommEntryTypes cet ON " +
                        "cet.id = d.DocumentTypeId AND cet.CompanyId = d.CompanyId WHERE d.DocumentId = '${docID.replace("'", "''")}'"
                val result = loadScalar(query)
                // The document counts as fast entry only when the scalar is exactly 1; an unknown
                // document, an empty value or a failed query all leave the flag false.
                fastentry = result.getOrNull() == "1"
            }
        }

        // The flag reaches the request closure through an AtomicReference; galaxyRequest may call
        // that closure a second time after a failed response.
        val response = galaxyRequest(request = AppRepositorySendEntityResponseClosure(this, token, entity, body, skipCP, AtomicReference(fastentry)))

        LogCat.log { "sendEntity response: $response" }

        // A failed status or a missing body ends the call with a failure whose message is code :
        // message, with the error from the response attached.
        if (!response.isSuccessful || response.body() == null) {
            val error = getError(response)
            val message = error.message
            val stackTrace = error.stackTrace
            LogCat.log { "sendEntity failed: $response $message\n${stackTrace.joinToString("\n")}" }
            return Result.failure("${response.code()} : ${response.message()}", getError(response))
        }

        // Only tickets written to GalaxyJobs go into the result, so with log false the result is
        // an empty list even when the server accepted every job. Tickets without a jobID are
        // dropped silently.
        val serverResponse = mutableListOf<TicketResponse>()
        val tickets = response.body()!!
        LogCat.log { "sendEntity tickets: $tickets" }
        for (ticket in tickets) {
            // Statuses 3 and 4 are treated as rejected and only reported; any other status that
            // carries a job id goes on to logging.
            if (ticket.status == 4 || ticket.status == 3) {
                ErrorReporter.reportError(ticket.statusText)
            } else if (ticket.jobID != null) {
                if (log) {
                    val url = "${serverUrl}/services/sfa/sync/$entity"
                    val connection = dbm.openConnection()
                    if (connection.hasError) return Result.failure(connection.error)
                    // insert or ignore skips, without an error, a row that clashes with an
                    // existing one (for example a repeated JobID if that column is unique). The
                    // whole request body is stored as PostData next to the sync url.
                    connection.value.use { db ->
                        val result = db.exec(
                            "insert or ignore into GalaxyJobs (JobID,EntityName,EntityID,Status,StatusName,StatusText,StatusDate,CreatedDate,Url,PostData) values (?,?,?,?,?,?,?,?,?,?)",
                            ticket.jobID,
                            ticket.entityName,
                            ticket.entityID.orEmpty(),
                            ticket.status,
                            ticket.statusName,
                            ticket.statusText.orEmpty(),
                            ticket.statusDate.orEmpty(),
                            ticket.createdDate.orEmpty(),
                            url,
                            data.toString(),
                        )
                        // A failed insert is reported and its ticket is left out of the result,
                        // while the loop carries on with the other tickets.
                        if (!result.hasError) serverResponse.add(ticket)
                        else ErrorReporter.reportError(result.error, false, true)
                    }
                }
                // For an Activities ticket, every ActivityHistory row of that activity is deleted
                // except the one with the newest ChangedDate; this runs whether or not log is set.
                if (ticket.entityName == "Activities") {
                    // Keep only the latest history entry of the activity
                    val activityId = ticket.entityID?.replace("'", "''")
                    dbm.openConnection().value.use { db ->
                        db.exec("DELETE FROM ActivityHistory \n" +
                                "WHERE ActivityId =  '${activityId}' \n" +
                                "AND \n" +
                                "ActivityHistoryId NOT IN ( \n" +
                                "SELECT ActivityHistoryId FROM ActivityHistory \n" +
                                "WHERE ActivityId = '${activityId}' \n" +
                                "ORDER BY ChangedDate DESC \n" +
                                "LIMIT 1\n)")
                    }
                }
            }
        }
        return Result.success(serverResponse)

    }

    /**
     * Sends one entity and expects the server's ticket for it in the same response. galaxyRequest
     * is called with withRetry false, so a failed response is not sent a second time.
     */
    suspend fun sendEntityOnline(entity: String, id: String, isCalculated: Boolean, data: JSONObject): Result<TicketResponse> {
        val token = galaxyToken.replace("ss-id=", "Bearer ")
        val body = data.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        var isFastDoc = false

        if (entity.equals("documents", true)) {
            // A document is sent as fast entry when its entry type is flagged so
            val query =
                "SELECT cet.FastEntry fastDoc FROM Documents d LEFT JOIN CommEntryTypes cet ON cet.id = d.DocumentTypeId AND cet.CompanyId = d.CompanyId WHERE d.DocumentId = '${id.replace("'", "''")}'"
            val result = loadScalar(query)
            // Same fast-entry rule as sendEntity: only a scalar of 1 sets the flag, and an empty
            // or failed lookup keeps it false.
            isFastDoc = result.getOrNull()?.let { it == "1" } ?: false
        }


        with(galaxyRequest(false, AppRepositorySendEntityOnlineResponseClosure(this, token, entity, body, isCalculated, AtomicReference(isFastDoc)))) {
            if (isSuccessful && body() != null) {
                // Among the returned tickets, the one whose entityID equals id (ignoring case) is
                // used; no match gives the translated no-data failure with id filled in.
                val result = body()!!.firstOrNull { id.equals(it.entityID, true) }
                return result?.let {
                    LogCat.log { "sendEntityOnline: $it" }
                    // Statuses 1 and 2 are accepted, but only with a job id, which is what
                    // getStatusFor and waitForResultFor poll with. Any other status fails with
                    // statusName as the message and statusText as the cause.
                    if (it.status == 1 || it.status == 2) {
                        if (it.jobID != null) {
                            Result.success(it)
                        } else {
                            Result.failure(
                                getString("\u0394\u03b5\u03bd \u03bc\u03c0\u03cc\u03c1\u03b5\u03c3\u03b5 \u03bd\u03b1 \u03bb\u03b7\u03c6\u03b8\u03b5\u03af \u03bf \u03ba\u03c9\u03b4\u03b9\u03ba\u03cc\u03c2 \u03b5\u03c1\u03b3\u03b1\u03c3\u03af\u03b1\u03c2")
                            )
                        }
                    } else {
                        Result.failure(it.statusName, Throwable(it.statusText))
                    }
                } ?: Result.failure(
                    getString(
                        "\u0394\u03b5\u03bd \u03bb\u03ae\u03c6\u03b8\u03b7\u03ba\u03b1\u03bd \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03b1 \u03b3\u03b9\u03b1 \u03c4\u03bf id %s",
                        id
                    )
                )
            } else {
                // The failure message is code : message, and the Throwable built from the response
                // carries the error body text.
                val e = getError(this)
                LogCat.log { "sendEntityOnline error ${code()}: ${e.message}" }
                return Result.failure("${code()} : ${message()}", getError(this))
            }
        }
    }

    // Polls the job status until data arrives, the timeout elapses or cancel returns true
    suspend fun waitForResultFor(
        id: Int,
        timeout: Long = 0L,
        interval: Long = 500L,
        progression: Long = 500L,
        cancel: (() -> Boolean)? = null
    ): Result<TicketResultData?> = withContext(dispatchers.IO) {
        try {
            // delay adds up the time waited, and each wait grows by progression. With interval 500
            // and progression 500 the waits are 500, 1000 and 1500 ms, giving totals of 500, 1500
            // and 3000. The timeout is checked before a wait, so with timeout 2000 the third wait
            // still runs and the loop stops at 3000 ms; a timeout of 0 means no limit.
            var delay = 0L
            // This failure survives only if no poll ran, for example a cancel that already answers
            // true on entry or a negative timeout; that case returns the timeout failure, not
            // success(null).
            var response: Result<TicketResultData> = Result.failure("timeout")
            // The first wait is never below 100 ms, and a negative progression counts as 0, so the
            // waits never shrink.
            var newDelay = interval.coerceAtLeast(100)
            var data: String? = null
            while (true) {
                // The loop ends once a poll gave non-null data, cancel answers true, the timeout
                // is reached or a poll fails.
                if (cancel?.invoke() == true || data != null) {
                    break
                }

                if (timeout != 0L && delay >= timeout) {
                    break
                }

                delay(newDelay)
                delay += newDelay

                response = getStatusFor(id)

                if (response.hasError) {
                    break
                }

                data = response.getOrNull()?.data
                newDelay += progression.coerceAtLeast(0L)
            }
            if (response.hasError) {
                Result.failure<TicketResultData?>(response.error)
            } else if (cancel?.invoke() == true && data == null) {
                Result.success(null)
            } else {
                Result.success(response.value)
            }
        } catch (e: Throwable) {
            // Any throwable, including a cancellation raised during delay, is turned into a
            // failure.
            Result.failure<TicketResultData?>(e)
        }
    }

	/** The selected company, for callers that read it as a property. */
	val companyId: UUID?
		@JvmName("companyIdValue") get() = getCompanyId()

	/**
	 * Parses the stored company id; text that is not a UUID gives null, which the Configs lookups
	 * below treat as no company.
	 */
	fun getCompanyId(): UUID? {
		return prefs.companyId.toUUIDOrNull()
	}

	suspend fun getStatusFor(jobId: Int): Result<TicketResultData> {
		try {
			// Uses galaxyRequest with its default retry, so a failed status request is sent once
			// more before the error is returned.
			val statusResponse = galaxyRequest { token, device ->
				service.getStatus(token, device, jobId)
			}
			if (!statusResponse.isSuccessful) {
				val e = getError(statusResponse)
				return Result.failure("${statusResponse.code()} : ${statusResponse.message()}", e)
			}
			// A missing body, a job that is not in the body, or status 0 or 1 all mean the result
			// is not ready yet: success with null data, which keeps waitForResultFor polling.
			val data = statusResponse.body() ?: return Result.success(TicketResultData(null))
			val ticketResponse =
				data.firstOrNull { it.jobID == jobId } ?: return Result.success(TicketResultData(null))
			when (ticketResponse.status) {
				0 -> return Result.success(TicketResultData(null))
				1 -> return Result.success(TicketResultData(null))
				// Status 2 means done. statusText is parsed as TicketMessagesResponse, and only
				// messages of kind warning or 1 (ignoring case) are kept. Unparsable text or
				// messages without text give fewer warnings rather than a failure.
				2 -> {
					// keep only the warning messages of the ticket
					val response =
						ticketResponse.statusText?.let { postResponse ->
							runCatching {
								moshi.adapter(TicketMessagesResponse::class.java).fromJson(postResponse)
							}.getOrNull()
						}
					val list =
						response?.messages?.filter {
							it.kind.equals("warning", true) || it.kind.equals("1", true)
						}?.mapNotNull {
							it.message
						} ?: emptyList()
					return Result.success(TicketResultData(ticketResponse.data, list))
				}

				else -> {
					// Other statuses fail. When statusText parses into a PostResponseError the
					// message is qualifier(code):description; otherwise it is statusName with
					// statusText as the cause.
					getError(ticketResponse.statusText)?.let { error ->
						return Result.failure(
							"${error.qualifier}(${error.code}):${error.description}"
						)
					}
					return Result.failure(
						ticketResponse.statusName,
						Throwable(ticketResponse.statusText)
					)
				}
			}
		} catch (ex: Exception) {
			return Result.failure("Error ${ex.message}", ex)
		}
	}

	suspend fun getAllProfiles(): Result<List<DownloadProfileData>> {
		return withContext(dispatchers.IO) {
			try {
				// The profile download runs on the IO dispatcher, and any exception is turned into
				// a failure prefixed with Error.
				with(AppRepositoryGetAllProfilesClosure2(this@AppRepository)) { this@withContext() }
			} catch (e: Exception) {
				Result.failure("Error ${e.message}", e)
			}
		}
	}

	/**
	 * Both overloads lead into doDownloadGalaxyConfig. This one passes a DBInfo (by default
	 * test.db at version 27) and no open database; the next one passes an open database and keeps
	 * the default DBInfo.
	 */
	protected suspend fun downloadGalaxyConfig(
		dbInfo: DBInfo = DBInfo("test.db", 27)
	): Result<Unit> {
		return doDownloadGalaxyConfig(dbInfo, null)
	}

	internal suspend fun downloadGalaxyConfig(db: Database): Result<Unit> {
		return doDownloadGalaxyConfig(database = db)
	}

	suspend fun doDownloadGalaxyConfig(
		dbInfo: DBInfo = DBInfo("test.db", 27),
		database: Database? = null
	): Result<Unit> {
		// The download runs on the IO dispatcher, and an exception from it becomes a failure
		// instead of leaving the coroutine.
		return withContext(dispatchers.IO) {
			try {
				doDownloadGalaxyConfigBlock(database, dbInfo)
			} catch (e: Exception) {
				Result.failure("Error ${e.message}", e)
			}
		}
	}

	suspend fun getModule(): Module {
		try {
			// Without a company there is no module. Otherwise Configs.module maps 1 to Sales and 2
			// to Collection, while any other value, an empty scalar or a failed query gives None,
			// and failures are also logged.
			val companyId = getCompanyId() ?: return Module.None
			val scalar = loadScalar("select module from Configs where CompanyId = '$companyId'")
				.getOrThrow
			return when (scalar?.toIntOrNull()) {
				1 -> Module.Sales
				2 -> Module.Collection
				else -> Module.None
			}
		} catch (e: Throwable) {
			logError(e)
		}
		return Module.None
	}

	suspend fun allowExVan(): Boolean {
		try {
			val companyId = getCompanyId() ?: return false
			// The two columns are joined as text, so module 1 with xVan 1 gives 11 and module 2
			// with xVan 1 gives 21. A NULL in either column makes the whole value NULL, which
			// comes back as empty text, so both of those cases give false.
			val scalar =
				loadScalar("select module || xVan from Configs where CompanyId = '$companyId'")
					.getOrThrow
			// sales module (1) together with the flag set (1)
			return scalar == "11"
		} catch (e: Throwable) {
			logError(e)
		}
		return false
	}

	suspend fun allowMerch(): Boolean {
		try {
			val companyId = getCompanyId() ?: return false
			// Same rule as allowExVan, applied to the merch column.
			val scalar =
				loadScalar("select module || merch from Configs where CompanyId = '$companyId'")
					.getOrThrow
			// sales module (1) together with the flag set (1)
			return scalar == "11"
		} catch (e: Throwable) {
			logError(e)
		}
		return false
	}

    /*
     ***********************************************************************************************
     * Public functions
     ***********************************************************************************************
     */
    suspend fun allowService(): Boolean {
        return try {
            val companyId = getCompanyId() ?: return false
            // Same rule as allowExVan, applied to the service column; a failed query is logged and
            // gives false.
            val sql = "select module || service from Configs where CompanyId = '$companyId'"
            val result = loadScalar(sql).getOrThrow()
            result == "11"
        } catch (e: Throwable) {
            logError(e)
            false
        }
    }

    suspend fun shiftsCalendarCompleted(): Boolean {
        // Reads Configs without a company filter; only the text 1 counts as completed, and a
        // failed query gives false.
        val sql = "SELECT ShiftsCalendarCompleted FROM Configs"
        val calendarCompleted = loadScalar(sql).getOrNull()
        return (calendarCompleted != null && calendarCompleted == "1")
    }

    suspend fun getShiftConfig(): Result<ShiftConfig> {
        return try {
            // Takes the max of each flag over all Configs rows, so one row with a flag set turns
            // it on for the result. An aggregate without GROUP BY returns a single row even when
            // the table is empty, so the no-records error is reached only if no row comes back at
            // all.
            val sql =
                "SELECT max(ShiftsEnabled) ShiftsEnabled, max(ShiftsDenyMultiple) ShiftsDenyMultiple, max(ShiftsMandatory) ShiftsMandatory FROM Configs"
            val query = loadQuery(sql).getOrThrow()
            val row = query.firstOrNull()
                ?: throw Throwable(getString("Δεν υπάρχουν εγγραφές παραμετροποίησης"))
            // Each flag is true only for the text 1; a missing column is read as 0.
            val enabled = row.opt("ShiftsEnabled", "0") == "1"
            val denyMultiple = row.opt("ShiftsDenyMultiple", "0") == "1"
            val mandatory = row.opt("ShiftsMandatory", "0") == "1"

            // ShiftConfig takes mandatory, denyMultiple and enabled in that order, which is not
            // the order of the columns above.
            Result.success(ShiftConfig(mandatory, denyMultiple, enabled))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun isDirect(): Boolean {
        // Uses the stored company id text as it is rather than through getCompanyId; only an
        // online value of 1 means direct.
        val sql = "SELECT online FROM Configs WHERE CompanyId = '${prefs.companyId}'"
        val online = loadScalar(sql).getOrNull()
        return (online != null && online == "1")
    }

    suspend fun isDirectReceipts(): Boolean{
        val sql = "SELECT onlineReceipts FROM Configs WHERE CompanyId = '${prefs.companyId}'"
        val onlineReceipts = loadScalar(sql).getOrNull()
        return (onlineReceipts != null && onlineReceipts == "1")
    }

    suspend fun getLocation(): Result<Location> {
        // Both fine and coarse permission must be granted; if either is missing the call fails
        // without asking the location client.
        if (ContextCompat.checkSelfPermission(
                app.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                app.applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return Result.failure("No location permission given")
        }
        // Suspends until the fused client gives its last known location; no new fix is requested.
        // A failure, or a device with no cached location, resumes with null, which becomes the No
        // location found failure.
        return suspendCoroutine<Location?> { cont ->
            FusedLocationProviderClient(SFA.context).lastLocation.addOnSuccessListener { location ->
                cont.resume(location)
            }.addOnFailureListener {
                cont.resume(null)
            }
        }.let {
            if (it != null){
                Result.success(it)
            } else {
                Result.failure("No location found")
            }
        }
    }

    suspend fun checkAllowWork(): Boolean {
        return try {
            val companyId = getCompanyId()
            if (companyId == null || companyId.toString() == null) {
                return false
            }
            // A failed config lookup, unparsable shift JSON or any other exception lands in the
            // catch, which denies work.
            val config = getShiftConfig().getOrThrow()
            val currentShift = prefs.currentShift
            val shiftData = currentShift?.let {
                moshi.adapter(ShiftData::class.java).fromJson(currentShift)
            }
            // A shift counts as started when the stored shift JSON has a start value. Work is
            // denied only when shifts are enabled, mandatory and not started; for example enabled
            // 1 with mandatory 0 allows work with no shift.
            val isStarted = shiftData?.start != null
            if (!config.enabled) {
                // allowed
                true
            } else {
                // is enabled
                if (!config.mandatory) {
                    // allowed
                    true
                } else {
                    // is mandatory
                    if (isStarted) {
                        // allowed
                        true
                    } else {
                        // not allowed. Must start shift
                        false
                    }
                }
            }
        } catch (e: Throwable) {
                false
        }
    }

    fun lastSchemaVersion(): Int {
        return prefs.lastSchemaVersion
    }

    /**
     * The intent is built with the given context but started through app. FLAG_ACTIVITY_NEW_TASK
     * is required to start an activity from a non-activity context, and CLEAR_TASK drops the
     * existing task so the login screen starts fresh.
     */
    fun restartApp(context: Context = SFA.Application.applicationContext ?: SFA.context) {
        val loginIntent = Intent(context, LoginActivity::class.java)
        app.startActivity(loginIntent.apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
        })
    }

    fun toggleSetting(setting: String): Boolean {
        return try {
            // Flips a stored boolean, treating a missing key as false, so the first toggle stores
            // true; false is returned only when reading or writing throws.
            val enabled = prefs.getBoolean(setting, false)
            prefs.setBoolean(setting, !enabled)
            true
        } catch (e: Throwable) {
            false
        }
    }

    val mapRecommendedLayout: String
        get() = prefs.mapRecommendedLayout

    val mapAvgDuration: String
        get() = prefs.mapAvgDuration

    val mapIntermediateTime: String
        get() = prefs.mapIntermediateTime

    /**
     * A stored duration that is not an integer, such as empty text, falls back to 1.
     */
    val snackBarDuration: Int
        get() = prefs.snackbarDuration.toIntOrNull() ?: 1

    fun getPreferenceValue(resId: Int): String? {
        // The preference key is the app string with id resId, and its value is looked up through
        // prefs.resolve.
        val key = app.getString(resId)
        return prefs.resolve(key)
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            app,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    suspend fun logError(error: Throwable, message: String? = null, thrDepth: Int = 0): Map<String, String> {
        return withContext(dispatchers.default) {
            // The caller's message and the error's own message are joined by CRLF with nulls
            // skipped; with neither present the text is UNKNOWN ERROR. The stack trace gets the
            // cause chain appended through resolveError, starting at thrDepth.
            val finalMessage = listOfNotNull(message, error.message).joinToString("\r\n")
                    .ifBlank { "UNKNOWN ERROR" }
            val errMessage = resolveError(error.cause, thrDepth)
            val stackTrace = error.stackTraceString() + '\n' + errMessage

            // Milliseconds since the epoch, taken once for each logged error.
            val timestamp = Calendar.getInstance().time.time

            // warnings are not stored in the error database
            if (error !is MessageThrowable || !error.isWarning) {
                if (finalMessage.isNotBlank() || stackTrace.isNotBlank()) {
                    dbm.runInConnection(errorDbInfo, block = AppRepositoryLogErrorClosure2x1(finalMessage, stackTrace, timestamp))
                }
            }

            // The map holds the joined message and the stack trace, and is returned for warnings
            // too, even though those are not written to errors.db.
            mapOf("Message" to finalMessage, "Stacktrace" to stackTrace)
        }
    }

    fun logFirebaseEvent(eventName: String, bundle: Bundle?) {
        // Device and user fields are added only to a non-null bundle; with null, the event is
        // logged with no parameters.
        bundle?.putString("DEVICE_NAME", prefs.deviceName.toString())
        bundle?.putString("DEVICE_ID", prefs.deviceId.toString())
        bundle?.putString("USER_NAME", prefs.user.toString())
        FirebaseAnalytics.getInstance(app.applicationContext)
                .logEvent(eventName, bundle)
    }


    /**
     * Nothing is sent for a blank key, or for a key equal to the one last sent unless force is
     * set; both cases come back as failures that carry the reason.
     */
    suspend fun sendFirebaseKey(force: Boolean = false): Result<Unit> {
        try {
            val key = prefs.firebaseKey
            if (key.isBlank())
                return Result.failure("No key generated")
            if (prefs.firebaseKeySent == key && !force)
                return Result.failure("No update needed")

            val response = galaxyRequest { apiKey, deviceKey ->
                service.sendFirebaseInstanceId(
                        apiKey,
                        DeviceUpdateFirebaseData(
                                deviceID = deviceKey,
                                deviceName = prefs.deviceName,
                                firebaseKey = key
                        )
                )
            }
            when {
                response.isSuccessful -> {
                    // The key is recorded as sent only after a successful response, so a failed
                    // send is tried again on the next call.
                    prefs.firebaseKeySent = key
                    return Result.success()
                }
                else -> {
                    return Result.failure(getError(response))
                }
            }
        } catch (e: Throwable) {
            logError(e)
            return Result.failure(e)
        }
    }

    suspend fun fetchRelatedDocumentsAsList(id: String): Result<List<RelatedDocument>> {
        val list = mutableListOf<RelatedDocument>()
        try {
            val response = galaxyRequest { apiKey, deviceKey ->
                service.getRelatedDocuments(
                        apiKey, deviceKey, id)
            }
            when {
                response.isSuccessful -> {
                    // The body is asserted non-null, so a success without a body throws into the
                    // catch. Every failure, whatever the server's status, ends as the same plain
                    // error text.
                    val result = response.body()!!
                    for (relatedDocument in result) {
                        list.add(relatedDocument)
                        LogCat.log { relatedDocument.toString() }
                    }
                    return Result.success(list.toList())
                }
                else -> {
                    return Result.failure("error")
                }
            }
        } catch (e: Throwable) {
            return Result.failure("error")
        }
    }

    /**
     * Replaces the RelatedDocuments rows with the server's list: the table is emptied, then one
     * insert runs per document, with each value quoted as an SQL literal.
     */
    suspend fun fetchRelatedDocuments(id: String): Result<Unit> = runCatching {
        val response = galaxyRequest { token, device ->
            service.getRelatedDocuments(token, device, id)
        }
        if (!response.isSuccessful) {
            throw Throwable("${response.code()} : ${response.message()}", getError(response))
        }

        dbm.openConnection().getOrThrow().use { db ->
            db.exec("DELETE FROM RelatedDocuments").getOrThrow()
            // doubles single quotes so the value stays inside its SQL literal
            fun sqlText(value: Any?) = value.toString().replace("'", "''")
            // Only the part of fileName after the last slash is stored; a name without a slash is
            // kept whole.
            response.body()!!.forEach { relatedDocument ->
                val baseFileName = relatedDocument.fileName.substringAfterLast("/")
                val query =
                    "insert into RelatedDocuments (RelatedDocumentId,Description,FileName,User,Uri,Date,Size)  VALUES ('${sqlText(relatedDocument.fileId)}' , '${sqlText(relatedDocument.fileDescription)}', '${sqlText(baseFileName)}', '${sqlText(relatedDocument.user)}' ,'${sqlText(relatedDocument.uri)}', '${sqlText(relatedDocument.date)}', '${sqlText(relatedDocument.size)}' )"
                db.exec(query).getOrThrow()
            }
            Result.success()
        }
    }

    /**
     * Reads every .tbl file in anew/schema, finds the table by name ignoring case, and builds a
     * tree of the tables that reference it through foreign keys. A file that fails to load fails
     * the whole call.
     */
    suspend fun loadTableSchema(table: String): Result<TableNodeInfo> = runCatching {
        val schemaFiles = listConfigurationFiles("anew/schema").getOrThrow()
                .filter { it -> it.endsWith(".tbl") }
        val tables = arrayListOf<TableInfo>()
        schemaFiles.forEach { fileName ->
            //foreach file
            val filePath = "anew/schema/" + fileName
            val tableDef = loadConfigurationFileToObject<TableInfo>(filePath).getOrThrow()
            tables.add( tableDef )
        }

        val foundTable = tables.firstOrNull { it ->
            it.name.equals(table, ignoreCase = true)
        } ?: throw Throwable(getString( "ο πίνακας %s δεν βρέθηκε", table))

        val rootNode = TableNodeInfo(foundTable)
        updateNodeFromForeignKeys(rootNode, tables)

        rootNode
    }

    suspend fun execute(query: String, args: Array<Any?> = emptyArray()): Result<Unit> {
        // args are spread into exec as bound values, so they travel apart from the SQL text and
        // need no quoting.
        return dbm.runInConnection { db ->
            db.exec(query, *args)
        }
    }

    suspend fun loadSingleLineQuery(query: String): Result<Map<String, String>> {
        return dbm.runInConnection(block = AppRepositoryLoadSingleLineQueryClosure2(query))
    }

    /**
     * onNewConnection is passed on to runInConnection as forceNew.
     */
    suspend fun loadQuery(query: String, onNewConnection: Boolean = false): Result<List<Map<String, String>>> {
        return dbm.runInConnection(forceNew = onNewConnection) {
            // A NULL column is read as a null value (getString can't return null)
            @Suppress("UNCHECKED_CAST")
            (loadQueryData(it, query) { cursor, index -> cursor.optString(index) } as Result<List<Map<String, String>>>)
        }
    }

    suspend fun loadRawQuery(query: String, onNewConnection: Boolean = false): Result<List<Map<String, Any>>> {
        return dbm.runInConnection(forceNew = onNewConnection) {
            // Values keep their cursor type here, unlike loadQuery, which reads every column as a
            // string; NULL columns are left out of the row.
            val rows = loadQueryData(it, query) { cursor, index -> cursor.getAny(index) }
            @Suppress("UNCHECKED_CAST")
            if (rows.hasError) Result.failure(rows.error)
            else Result.success(rows.value.map { row -> row.filterValues { value -> value != null } as Map<String, Any> })
        }
    }

    /**
     * Run `query` on a connection and return its scalar result
     */
    suspend fun loadScalar(query: String): Result<String> =
        dbm.runInConnection { db ->
            loadScalar(db, query)
        }

    /**
     *  Load a query into a QueryInfo object. Query located at file  `path`
     *  `params` are passed on to the configuration loader
     */
    suspend fun loadQueryInfo(path: String?, params: Map<String, String>? = null): Result<QueryInfo> {
        // A null or blank path fails at once; otherwise the file goes through
        // loadConfigurationFileToXml, so params replace their [[key]] markers before parsing.
        if (path.isNullOrBlank()) return Result.failure("Empty command path")

        val result = loadConfigurationFileToXml(path, params)
        if (result.hasError) {
            return Result.failure(result.error)
        }

        // try to load the query
        val node = result.value.nodeAt("TableDef") ?: throw Throwable(getString("Μη έγκυρο tag για %s, δεν βρέθηκε ετικέτα TableDef", path))
        // The TableDef node is handed to XMLLoader; a null result is reported as an invalid query
        // together with the path.
        return XMLLoader.loadQueryInfo(node)?.let { Result.success(it) } ?: Result.failure("Invalid query at $path")
    }

    /**
     * Load the query of `entity` and prepare it. Any binding parameters it contains
     * are resolved against `sourceRow`.
     *
     *  After preparing the query, it is executed and its result is returned
     *
     */
    suspend fun loadEntity(
        entity: ViewEntity,
        sourceRow: Map<String, String>? = null,
    ): Result<Map<String, String>> {
        // Failures inside the try, including thrown Throwables carrying the formatted messages,
        // come back as a failed Result rather than escaping to the caller. Any Throwable is
        // caught here.
        try {
            // don't load if instructed to do so
            if (entity.dontLoad) return Result.success(emptyMap())

            // The entity's query file is loaded on the IO dispatcher; a null QueryInfo fails with
            // the entity path in the message.
            val queryInfo = withContext(Dispatchers.IO, AppRepositoryLoadEntityInfoClosure(entity))
                ?: throw Throwable(getString("Σφάλμα κατά τη φόρτωση του αρχείου οντότητας %s", entity.path))

            // The loaded query must name a table, even though only its query text is used below.
            if (queryInfo.table.name.isBlank()) {
                throw Throwable(getString("Δεν βρέθηκε όνομα πίνακα κατά τη φόρτωση οντότητας από %s", entity.path))
            }

            // the loaded query
            val queryParts: QueryParts =
                queryInfo.query?.copy()
                    ?: throw Throwable(getString("Το ερώτημα για την οντότητα %s είναι κενό", entity.path))


            // resolve any parameters inside the query
            val query = resolveEverything(queryParts.toString(), sourceRow).getOrThrow(
                getString("Δεν ήταν δυνατή η επίλυση του ερωτήματος για %s", entity.path)
            ) ?: throw Throwable(
                getString("Σφάλμα κατά την επίλυση του ερωτήματος για %s", entity.path)
            )

            // The resolved query text runs on a connection, and the single row map comes back from
            // the closure.
            return dbm.runInConnection(block = AppRepositoryLoadEntityClosure2(query))
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    /**
     * Execute the `queries` inside a transaction
     */
    suspend fun executeQueries(queries: List<String>, onNewConnection: Boolean = false): Result<Unit> =
        dbm.runInTransaction(forceNew = onNewConnection, block = AppRepositoryExecuteQueriesClosure2(queries))

    /**
     * Clear table of its rows
     * @param table , the name of the table to purge
     */
    suspend fun clearTable(table: String): Result<Unit> =
        dbm.runInConnection(block = AppRepositoryClearTableClosure2(table))


    /**
     *  Resolve a single binding parameter
     *
     *  @param binding the binding to resolve
     *  @param data datasource
     *  @param defaultValue value used when the binding cannot be resolved
     *  @return [Result], containing the resolved value or the error
     */
    suspend fun resolve(
        binding: String?,
        data: Map<String, Any?>? = null,
        defaultValue: String? = null,
    ): Result<String?> = try {
        // Binding resolution runs on the Default dispatcher, and a throw from it becomes a failure
        // instead of reaching the caller.
        withContext(Dispatchers.Default, AppRepositoryResolveClosure2(data, binding, defaultValue))
    } catch (t: Throwable) { Result.failure(t) }

    /**
     *  Resolve binding parameters for the entire string
     *
     *  @param bigString text to search and replace binding parameters in
     *  @param data datasource
     *  @return [Result] containing either the input with the binding params replaced with their resolved values or an error
     */
    suspend fun resolveEverything(
        bigString: String,
        data: Map<String, Any?>? = null,
    ): Result<String?> = try {
        // Same as resolve, but the output is always wrapped as success, even when it is null.
        val output = withContext(Dispatchers.Default, AppRepositoryResolveEverythingResolvedClosure(data, bigString))
        Result.success(output)
    } catch (t: Throwable) { Result.failure(t) }


    /**
     *  Load the command `cmd` on the IO dispatcher
     */
    suspend fun loadCommand(
        cmd: String,
        params: Map<String, String>? = null,
    ): Result<AppCommand> =
        withContext(dispatchers.IO, AppRepositoryLoadCommandClosure2(this, cmd, params))

  /**
   * Returns the list of POS types defined in the EFTDevices table
   */
  suspend fun getProviders(): Result<List<POSType>> {

    return try {
      val list = ArrayList<POSType>()
      // Rows missing EFTProvider or IsWeb are skipped, as is an Other provider that is not web. A
      // missing Description is replaced by a text made of Provider:, the provider and the web
      // flag.
      loadQuery("SELECT * FROM EFTDevices").getOrThrow.forEach {
        val providerId = it["EFTProvider"] ?: return@forEach
        // A provider id that isn't an integer drops the row instead of failing the whole list.
        val provider = POSProvider.fromValue(providerId.toIntOrNull() ?: return@forEach)
        val isWeb = (it["IsWeb"] ?: return@forEach) == "1"
        if (provider is POSProvider.Other && !isWeb) {
          return@forEach
        }
        val description = it["Description"] ?: "Provider:$provider - web:$isWeb"
        list.add(POSType(provider, isWeb, description))
      }
      Result.success(list)
    } catch (err: Throwable) {
      Result.failure(err)
    }
  }

  /**
   * Returns the translation of the given string
   */
  fun getString(text: String, vararg params: String): String = translator.translate(text, *params)

  /**
   * Runs [block] and gives its value, or what it threw, as a [Result] (the repositories' form of
   * kotlin's runCatching).
   */
  inline fun <T> runCatching(block: () -> T): Result<T> = Result.tryCatch(block)

  /**
   * Same as runCatching; both wrap Result.tryCatch.
   */
  inline fun <T> tryRunCatching(block: () -> T): Result<T> = Result.tryCatch(block)

  /** Runs [block], which gives a [Result] itself; a throw becomes a failure. */
  inline fun <T> tryCall(block: () -> Result<T>): Result<T> = try {
    block()
  } catch (t: Throwable) {
    Result.failure(t)
  }

  /**
   * Returns the first column of the first row of the result as a [ByteArray]
   */
  protected suspend fun loadByteArray(query: String, args: Array<String>): Result<ByteArray> {
    return dbm.runInConnection {
      // The closure's value is unwrapped with getOrThrow and asserted non-null, so a failed or
      // null value throws inside the connection block rather than being turned into a failure
      // here.
      Result.success(AppRepositoryLoadByteArrayClosure2(query, args).invoke(it).getOrThrow!!)
    }
  }

  /**
   * Creates an empty database from the table (.tbl) and view (.tbv) schema files in anew/schema
   */
  protected suspend fun createEmptyDatabase(info: DBInfo? = null): Result<Unit> {
    return withContext(Dispatchers.IO) {
      try {
        // The schema folder is listed twice, once for table (.tbl) files and once for view (.tbv)
        // files. Every listed file must parse, or the whole creation fails.
        val names = listConfigurationFiles("anew/schema").getOrThrow
          .filter { it.endsWith(".tbl") }

        val views = listConfigurationFiles("anew/schema").getOrThrow
          .filter { it.endsWith(".tbv") }

        val tables = names.map {
          loadConfigurationFileToObject<TableInfo>("anew/schema/$it").getOrThrow
        }

        val viewInfos = views.map {
          loadConfigurationFileToObject<ViewInfo>("anew/schema/$it").getOrThrow
        }

        // Without an explicit info the manager's default database info is used
        if (info == null) {
          dbm.createDatabase(schema = tables, views = viewInfos).getOrThrow
        } else {
          dbm.createDatabase(info, tables, viewInfos).getOrThrow
        }

        Result.success()
      } catch (err: Throwable) {
        Result.failure(err)
      }
    }
  }

  /**
   * Returns the result of the query as a list of maps
   *
   * @return a list of maps where the key is the name of the column and the value is the cell value, as a string.
   */
  protected suspend fun loadQuery(db: Database, query: String): Result<List<Map<String, String>>> {
    // Same row mapping as the public loadQuery, but on a connection the caller already holds.
    @Suppress("UNCHECKED_CAST")
    return loadQueryData(db, query) { cursor, index -> cursor.optString(index) } as Result<List<Map<String, String>>>
  }

  /**
   * Returns the first column of the first row of the given query execution, given as a string.
   * If no row is returned, a blank string is entered.
   */
  internal suspend fun loadScalar(db: Database, query: String): Result<String> {
    return withContext(Dispatchers.IO) {
      // A null value from the closure becomes empty text, so callers compare against "" or a real
      // value and never see null in a success.
      withContext(Dispatchers.IO, AppRepositoryLoadScalarClosure4(db, query)).let {
        if (it.hasError) Result.failure(it.error) else Result.success(it.value ?: "")
      }
    }
  }

  /**
   * Updates [file] in the media library of the device
   */
  protected suspend fun refreshFile(file: File) {
    // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index this file, so a file written
    // to shared storage shows up in media apps.
    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    mediaScanIntent.data = Uri.fromFile(file)
    withContext(Dispatchers.IO) {
      app.sendBroadcast(mediaScanIntent)
    }
  }

  /**
   * Creates an object from the contents of the given configuration file
   */
  internal suspend inline fun <reified T> loadConfigurationFileToObject(path: String): Result<T> {
    return withContext(dispatchers.IO) {
      try {
        val data = loadConfigurationFileData(path).getOrThrow
        // Parsing is lenient, so relaxed JSON in configuration files is accepted; a file that
        // parses to null fails with the translated message naming the path.
        val parsed = moshi.adapter(T::class.java).lenient().fromJson(data)
          ?: throw Throwable(getString("Σφάλμα κατά την ανάγνωση %s", path))
        Result.success(parsed)
      } catch (err: Throwable) {
        Result.failure(err)
      }
    }
  }

  /**
   * Returns as text, the contents of the given configuration file
   */
  internal open suspend fun loadConfigurationFileData(path: String): Result<String> {
    // Found in the SFA folder, the downloaded customizations or the assets, screens translated.
    return withContext(dispatchers.IO) { AppRepositoryLoadConfigurationFileDataClosure2(this@AppRepository, path)(this) }
  }

    /**     ----------------------------- CONFIGURATION FILES -----------------------------    **/


    internal suspend fun loadConfigurationFileToXml(path: String, params: Map<String, String>? = null): Result<Document> = withContext(dispatchers.IO) {
        try {
            var itemData = loadConfigurationFileData(path).getOrThrow
            // Each param replaces every [[key]] in the text, ignoring case, with its resolved
            // value XML-escaped; e.g. both [[id]] and [[ID]] take the value of key Id. This
            // happens before parsing, so the values become part of the XML.
            params?.forEach { (key, value) ->
                val escapedValue = XmlUtils.escape(DataBindingResolver.resolve(value).orEmpty())
                itemData = itemData.replace("[[$key]]", escapedValue, true)
            }
            // A new DocumentBuilder with the factory's default settings is created for each call.
            val docBuilder: DocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            val doc = docBuilder.parse(InputSource(StringReader(itemData)))
            Result.success(doc)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    internal suspend fun listConfigurationFiles(path: String): Result<List<String>> {
        try {
            // Names come from three places: the app assets, the SFA folder on external storage and
            // the working configuration directory. Only bare file names are kept, and a name found
            // in several sources, such as a customized file that overrides an asset, is listed
            // once.
            val assetList = withContext(Dispatchers.IO) {
                app.assets?.list(path)?.toList().orEmpty()
            }
            val externalList = File("${Environment.getExternalStorageDirectory()}/SFA/${path}").listFiles()?.map { it.absolutePath.substringAfterLast('/') } ?: emptyList()
            val workingList = fm.listFiles("${prefs.configFileDirectory}/$path").getOrNull()?.map {
                it.absolutePath.substringAfterLast('/')
            }.orEmpty()
            return Result.success((assetList + externalList + workingList).distinct())
        } catch (e: Throwable) {
            return Result.failure(getString("\u03a4\u03bf \u03b1\u03c1\u03c7\u03b5\u03af\u03bf %s \u03b4\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5", path), e)
        }
    }

    internal suspend fun getConfigurationFilePath(path: String): Result<Pair<FileSource, String>> {
        try {
            val deviceState = getDeviceState()
            // Only the file name, lowercased, is compared with the asset listings; the folders
            // come from each candidate path.
            val name = path.substringAfterLast("/").toLower()
            val candidatePaths = mutableListOf<String>()

            // Keep prefixed variants first for tablet hierarchical lookup,
            // then prioritize flat layout (SFA root/config layout) before assets.
            if (deviceState.isPortrait && deviceState.isSmallTablet) {
                candidatePaths.add("small-tablet/port/$path")
            }
            if (deviceState.isSmallTablet) {
                candidatePaths.add("small-tablet/$path")
            }
            if (deviceState.isPortrait) {
                candidatePaths.add("port/$path")
            }
            // For a portrait small tablet and path screens/a.xml the candidates are
            // small-tablet/port/screens/a.xml, small-tablet/screens/a.xml, port/screens/a.xml and
            // screens/a.xml; a landscape phone tries only screens/a.xml.
            candidatePaths.add(path)

            // For each candidate, the external SFA folder wins over the working directory, which
            // wins over the assets; the first hit across the candidates is returned with its
            // source. An error on one candidate is logged and the next candidate is tried.
            candidatePaths.forEach { filePath ->
                try {
                    val localFilePath = "${Environment.getExternalStorageDirectory()}/SFA/${filePath}"
                    var localFile: java.io.File = java.io.File(localFilePath)
                    val secondaryFilePath = "${prefs.configFileDirectory}/$filePath"
                    // Asset names in the candidate's folder are lowercased, so the asset match
                    // ignores case, while the two file checks use the path as given.
                    val fileNameList = withContext(Dispatchers.IO) { app.assets.list(filePath.substringBeforeLast('/', "")) }?.map { it.toLower() }
                    if (localFile.exists()) {
                        return Result.success(Pair(first = FileSource.Flat, localFilePath))
                    }
                    if (fm.fileExists(secondaryFilePath)) {
                        return Result.success(Pair(first = FileSource.Working, secondaryFilePath))
                    }
                    if (fileNameList?.contains(name) == true) {
                        return Result.success(Pair(FileSource.Assets, filePath))
                    }
                } catch (t: Throwable) { logError(t, "Error Resolving path $filePath") }
            }
            // A path found in no candidate and no source gives the translated not-found failure
            // with the path filled in.
            return Result.failure(getString("\u03a4\u03bf \u03b1\u03c1\u03c7\u03b5\u03af\u03bf %s \u03b4\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5", path))
        } catch (e: Throwable) { return Result.failure(e) }
    }

    protected fun isAppInstalled(@Suppress("SameParameterValue") packageName: String): Boolean {
        // getPackageInfo throws NameNotFoundException when the package is not installed; that
        // throw is logged, blocking the thread until logError finishes, and the answer is false.
        return try {
            app.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Throwable) {
            runBlocking { logError(e) }
            false
        }
    }

    internal suspend fun doLogin(userName: String, password: String, tfa: Boolean? = null, bearer: String? = null): String? {
        // The login runs on the IO dispatcher; tfa and bearer are passed on unchanged.
        return withContext(dispatchers.IO) {
            doLoginBlock(userName, password, tfa, bearer)
        }
    }

    internal fun extractGalaxyToken(response: Response<*>) {
        tryIgnored {
            //extract galaxy-ss cookie
            val strings = response.headers().values("Set-Cookie")
            val cookie = strings.firstOrNull { str -> str.startsWith("ss-id") }
            val timestamp = System.currentTimeMillis()
            if (cookie != null) {
                prefs.galaxyToken = cookie
                prefs.cookieTimestamp = timestamp
                LogCat.log { "Galaxy token has been extracted." }
            }

            val deviceInfo = strings.firstOrNull { str -> str.startsWith("device-info") }
            if (deviceInfo != null) {
                val jsonAdapter = moshi.adapter(DeviceInfo::class.java)
                // The device-info cookie carries JSON: the text from the first { through the first
                // } is parsed as DeviceInfo, so in device-info={...}; path=/ only the braced part
                // is read. A missing name stores an empty device name.
                val start = deviceInfo.indexOf("{")
                val end = deviceInfo.indexOf("}") + 1
                val json = deviceInfo.substring(start, end)
                val deviceInfoTuple = jsonAdapter.fromJson(json)
                val deviceName = deviceInfoTuple?.name.orEmpty()
                prefs.deviceName = deviceName
            }
        }
    }

    /**
     * The token and device name are read again for each attempt. With withRetry, the request is
     * sent once more when the first response is not successful, and the second response is
     * returned whatever it is; both attempts run on the IO dispatcher.
     */
    suspend fun <T> galaxyRequest(withRetry: Boolean = true, request: suspend (token: String, device: String) -> Response<T>): Response<T> {
        return withContext(dispatchers.IO) {
            val response = request(galaxyToken, prefs.deviceName)
            // repeat the request once when it was not accepted
            if (withRetry && !response.isSuccessful) request(galaxyToken, prefs.deviceName) else response
        }
    }

    protected fun calculateSize(response: Response<*>, body: ResponseBody): Long {
        val headers = response.headers()
        // Prefers X-Original-Content-Length, matched ignoring case, when it parses to a positive
        // number; otherwise it uses the body's own length, which OkHttp gives as -1 when unknown.
        // For example, a header of 5000 with a 1200-byte body gives 5000.
        val originalLength = headers.firstOrNull { it.first.equals("X-Original-Content-Length", true) }?.second?.toLongOrNull()
        return if (originalLength != null && originalLength > 0L) originalLength else body.contentLength()
    }

    protected fun getData(cursor: Cursor, index: Int): Any? {
        // Only text, integer and float cells give a value; BLOB and NULL cells give null.
        val type = cursor.getType(index)
        return when (type) {
            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
            Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(index)
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
            else -> null
        }
    }

    /**
     * Runs on IO because reading the error body can block. The message is code: body text, or
     * code: status message when the body is empty or missing, e.g. 500: Internal Server Error.
     */
    suspend fun getError(response: Response<*>): Throwable = withContext(Dispatchers.IO) {
        val text = response.errorBody()?.string() ?: ""
        Throwable("${response.code()}: ${text.ifEmpty { response.message() }}")
    }

    internal fun getError(json: String?): PostResponseError? {
        if (json == null) return null
        return try {
            val jsonAdapter = moshi.adapter(PostResponse::class.java)
            val postResponse = jsonAdapter.fromJson(json)
            // The message field, itself a JSON list of errors, is tried first; only when it is
            // absent or unparsable are the response's errors used. The entry with the lowest kind
            // is returned, and any parse failure gives null.
            val errorList = postResponse?.message?.let {
                try {
                    responseErrorListAdapter.fromJson(it)
                } catch (e: Throwable) {
                    null
                }
            } ?: postResponse?.errors
            return errorList?.minByOrNull { it.kind }
        } catch (e: Throwable) {
            null
        }
    }

    protected suspend fun loadObjectFromCursor(cursor: SuspendCursor): JSONObject {
        return JSONObject().apply {
            // Copies every column of the cursor's current row into a JSON object keyed by column
            // name, without moving the cursor. A nameless column goes under an empty key, and if
            // getAny gives null the key is left out, since JSONObject.put with null removes it.
            for (i in 0 until cursor.columnCount) { //each row property
                val name: String = cursor.getColumnName(i).orEmpty()
                val value = cursor.getAny(i)
                this.put(name, value)
            }
        }
    }

    /** The current row of the cursor as a JSON object. */
    @JvmName("loadObjectFromReceiver")
    protected suspend fun SuspendCursor.loadObjectFromCursor(): JSONObject = loadObjectFromCursor(this)

    fun getMonthName(month: String): String? {
        // month is a number as text: 3 gives the short name of the third month in the default
        // locale, 0 or 13 give null, and text that is not a number throws NumberFormatException.
        val monthNumber = month.toInt()
        return if (1 <= monthNumber && 12 >= monthNumber) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.MONTH, monthNumber - 1) //month - 1 because Calendar months start at 0
            cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
        } else null
    }

    suspend fun executeBatch(dbInfo: DBInfo = DBInfo("test.db", 27),
                             sql: List<BatchCommand.Action>,
                             finalAction: ContextAction? = null): Result<Unit> {
        // All actions run in one transaction on the given database (by default test.db at version
        // 27), and finalAction is handed to the lambda along with them.
        return dbm.runInTransaction(dbInfo) { db ->
            ExecuteBatchSuspendLambda(this, finalAction, sql).execute(db)
        }
    }

    /**
     * Values are bound, so key and value need no quoting; INSERT OR REPLACE overwrites the
     * existing row when Key clashes with a unique constraint.
     */
    protected suspend fun setPref(key: String, value: String): Result<Unit> = execute("INSERT OR REPLACE INTO Prefs(Key, Value) VALUES (?, ?)", arrayOf(key, value))

    /**
     * The key is quoted by doubling its single quotes, e.g. it's becomes 'it''s' inside the
     * literal.
     */
    protected suspend fun getPref(key: String): Result<String> = loadScalar("SELECT Value FROM Prefs WHERE Key = '${key.replace("'", "''")}'")

    internal fun getDeviceState(): DeviceState {
        // Orientation comes from the current configuration, so it follows a rotation;
        // isSmallTablet comes from a boolean resource whose value can differ by resource
        // qualifier.
        val isPortraitMode = app.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val isSmallTablet = app.resources.getBoolean(R.bool.isSmallTablet)
        return DeviceState(isPortraitMode, isSmallTablet)
    }

    private val tokenWillExpire: Boolean
        get() {
            // True once more than 20 minutes, or 1,200,000 ms, have passed since cookieTimestamp.
            // A cookie stored 21 minutes ago gives 1,260,000 > 1,200,000, so refreshToken logs in
            // again, while at exactly 20 minutes the cookie still counts as fresh.
            val diff = System.currentTimeMillis() - prefs.cookieTimestamp//20 minutes
            return diff > 20 * 60 * 1000
        }

    /**
     * Walks the cause chain, with each level adding its message and stack trace, and stops at a
     * null cause or when depth reaches maxDepth. Starting at 0 with the default of 5, a chain of
     * seven causes contributes five levels.
     */
    private suspend fun resolveError(error: Throwable?, depth: Int = 0, maxDepth: Int = 5): String {
        return withContext(dispatchers.default) {
            when {
                error == null -> ""
                depth == maxDepth -> ""
                else -> error.message + "\n" + error.stackTraceString() + "\n" +
                        resolveError(error.cause, depth + 1)
            }
        }
    }

    /**
     * Fixed in code, unlike lastSchemaVersion, which is read from preferences.
     */
    fun currentSchemaVersion(): Int = 149

    /**
     * Does nothing here; subclasses can override it.
     */
    open fun dispose() {}

    internal suspend fun <T> loadQueryData(
        db: Database,
        query: String,
        loadMethod: suspend (cursor: SuspendCursor, index: Int) -> T
    ): Result<List<Map<String, T>>> {
        // Each row becomes a map from column name to the value loadMethod reads, and an empty
        // result gives an empty list. Columns with the same name share one key, so the later one
        // wins: SELECT a.Id, b.Id keeps only b's Id. use closes the cursor even on failure, and
        // any throw becomes a failure.
        return try {
            val res = mutableListOf<Map<String, T>>()
            db.query(query, arrayOf<String>()).getOrThrow.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val row = mutableMapOf<String, T>()
                        for (i in 0 until cursor.columnCount) {
                            // Columns without a name are skipped
                            cursor.getColumnName(i)?.let { columnName ->
                                row[columnName] = loadMethod(cursor, i)
                            }
                        }
                        res.add(row)
                    } while (cursor.moveToNext())
                }
            }
            Result.success(res.toList())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    internal suspend fun <T> buildError(throwable: Throwable): Response<T> {
        return withContext(dispatchers.default) {
            // Turns an exception into an error Response: the body is the cause chain text, the
            // status message is the throwable's message and the status code is 0. OkHttp's builder
            // requires a request and a protocol, so a localhost request and HTTP/1.1 are filled
            // in.
            val err = resolveError(throwable.cause)

            val body = err.toResponseBody()

            Response.error<T>(
                body,
                okhttp3.Response.Builder()
                    .code(0)
                    .message(throwable.message ?: "Unknown error")
                    .protocol(Protocol.HTTP_1_1)
                    .request(Request.Builder().url("http://localhost/").build())
                    .build()
            )
        }
    }

    protected suspend fun <T> withResult(block: suspend () -> T): Result<T> {
        return try {
            // Like runCatching, but for a suspending block.
            Result.success(block())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private fun updateNodeFromForeignKeys(node: TableNodeInfo, tables: List<TableInfo>) {
        // Every table with at least one foreign key referencing the node's table, compared
        // ignoring case, becomes a child and is expanded the same way. With Orders referencing
        // Customers and OrderLines referencing Orders, Customers gets an Orders child, which in
        // turn gets an OrderLines child.
        for (table in tables) {
            val count = table.foreignKeys
                .count {
                    it.reference.equals(node.table.name, ignoreCase = true)
                }
            if (count != 0) {
                val subNode = TableNodeInfo(table)
                node.children.add(subNode)
                updateNodeFromForeignKeys(subNode, tables)
            }
        }
    }

    /**
     * Rejoins the query parts around each %UUID% through [AppRepositoryResolveQueryClosure],
     * drops the last 36 characters and replaces %VALUE% with [value] (empty when null).
     */
    internal fun resolveQuery(query: String, value: String? = null): String {
        val text = query.split("%UUID%")
            .joinToString(separator = "", transform = AppRepositoryResolveQueryClosure)

        return text
            .dropLast(36)
            .replace("%VALUE%", value ?: "")
    }

    companion object {
        const val TAG = "AppRepository"
        /**
         * 20 * 60 * 1000 = 1,200,000 ms, the same 20 minutes that tokenWillExpire writes out
         * itself.
         */
        const val COOKIE_DURATION = 20 * 60 * 1000
        /**
         * The same markers that resolveQuery spells out directly.
         */
        private const val UUID_VAR = "%UUID%"
        private const val VALUE_VAR = "%VALUE%"

        // SQL

        private const val CREATE_ERROR_DB = "CREATE TABLE errors(gid TEXT PRIMARY KEY NOT NULL,message TEXT,stacktrace TEXT,timestamp TEXT,category1 TEXT,category2 TEXT,category3 TEXT,category4 TEXT)"
        /**
         * The same text that getShiftConfig builds inline.
         */
        private const val SQL_LOAD_SHIFT_CONFIGS = "SELECT max(ShiftsEnabled) ShiftsEnabled, max(ShiftsDenyMultiple) ShiftsDenyMultiple, max(ShiftsMandatory) ShiftsMandatory FROM Configs"
        /**
         * Fills four of the eight columns of errors, leaving the category columns NULL; gid is the
         * primary key, so each error needs a new gid.
         */
        internal val INSERT_ERROR_DB = "INSERT INTO errors(`gid`,`message`,`stacktrace`,`timestamp`) VALUES (?,?,?,?)"
    }

}
