package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.TicketMessagesResponse
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.Module
import gr.dorbeno.sfa.data.repos.entities.TicketResultData
import gr.dorbeno.sfa.service.sync.download.DownloadProfileData
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.toUUIDOrNull
import java.util.UUID
import kotlinx.coroutines.withContext

abstract class AppRepository(
	private val prefs: IPreferences,
	private val dispatchers: IDispatchers
) {

	fun getCompanyId(): UUID? {
		return prefs.companyId.toUUIDOrNull()
	}

	suspend fun getStatusFor(jobId: Int): Result<TicketResultData> {
		try {
			// Any exception from the request, parsing or status handling is turned into a failure
			// by the catch at the end, so callers never see a throw.
			val statusResponse = galaxyRequest { token, device ->
				getService().getStatus(token, device, jobId)
			}
			if (!statusResponse.isSuccessful) {
				val e = getError(statusResponse)
				return Result.failure("${statusResponse.code()} : ${statusResponse.message()}", e)
			}
			// An empty body or no ticket matching jobId counts as success with no data, the same
			// as statuses 0 and 1.
			val data = statusResponse.body() ?: return Result.success(TicketResultData(null))
			val ticketResponse =
				data.firstOrNull { it.jobID == jobId } ?: return Result.success(TicketResultData(null))
			when (ticketResponse.status) {
				0 -> return Result.success(TicketResultData(null))
				1 -> return Result.success(TicketResultData(null))
				2 -> {
					// keep only the warning messages of the ticket
					val response =
						ticketResponse.statusText?.let { postResponse ->
							runCatching {
								// Unparsable status text yields null here, so status 2 still
								// succeeds, just with an empty warning list.
								moshi.adapter(TicketMessagesResponse::class.java).fromJson(postResponse)
							}.getOrNull()
						}
					val list =
						response?.messages?.filter {
							// A message kind counts as a warning whether it is given as the word
							// "warning" (any case) or as "1".
							it.kind.equals("warning", true) || it.kind.equals("1", true)
						}?.mapNotNull {
							it.message
						} ?: emptyList()
					return Result.success(TicketResultData(ticketResponse.data, list))
				}

				else -> {
					// Structured error text takes precedence; the raw statusName and statusText
					// are the fallback when it cannot be read.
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
				val response = getAllProfilesWork()
				response.getResultWithSuccess<List<DownloadProfileData>>()
			} catch (e: Exception) {
				Result.failure("Error ${e.message}", e)
			}
		}
	}

	protected suspend fun downloadGalaxyConfig(
		dbInfo: DBInfo = DBInfo("test.db", 27)
	): Result<Unit> {
		return doDownloadGalaxyConfig(dbInfo, null)
	}

	protected suspend fun downloadGalaxyConfig(db: Database): Result<Unit> {
		return doDownloadGalaxyConfig(database = db)
	}

	suspend fun doDownloadGalaxyConfig(
		dbInfo: DBInfo = DBInfo("test.db", 27),
		database: Database? = null
	): Result<Unit> {
		// Work runs on the IO dispatcher, and any exception becomes a failure rather than
		// propagating.
		return withContext(dispatchers.IO) {
			try {
				doDownloadGalaxyConfigWork(dbInfo, database)
			} catch (e: Exception) {
				Result.failure("Error ${e.message}", e)
			}
		}
	}

	suspend fun getModule(): Module {
		try {
			// Without a stored company id no config row can be looked up, so the module is None.
			val companyId = getCompanyId() ?: return Module.None
			val scalar = loadScalar("select module from Configs where CompanyId = '$companyId'")
				.getOrThrow
			// Only 1 and 2 map to a module; a missing, non-numeric or other value gives None.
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
			// The two columns are concatenated, so "11" holds only when module and xVan are both
			// 1.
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
}
