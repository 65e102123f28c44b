/*
 * Handles a work shift: reading the current shift kept in preferences, checking the local database
 * for unfinished activities on a day, listing transport means, and sending shift starts and ends
 * to the server. startShift and endShift each build a ShiftData and pass it to sendWorkShift as an
 * Insert or Update job. Only after that call returns do they serialize JSON and run an
 * IO-dispatcher block holding it in an AtomicReference. If sending throws, that block never runs
 * and a failure Result is returned.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.ShiftData
import gr.dorbeno.sfa.data.repos.entities.TransportData
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.toUUIDOrNull
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Passes every dependency to AppRepository; dispatchers defaults to AppDispatchers, so callers may
 * leave it out or supply another IDispatchers.
 */
class ShiftRepository(
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager,
    dispatchers: IDispatchers = AppDispatchers
) : AppRepository(app, dbm, fm, prefs, client, btm, dispatchers) {
    companion object {
        const val TAG = "ShiftRepository"
    }

    /**
     * Preferences are read on the IO dispatcher. A non-blank stored JSON is parsed, and a null
     * parse result becomes a new ShiftData with a random id. Malformed JSON throws inside the try
     * and comes back as a failure.
     */
    suspend fun loadCurrentShift(): Result<ShiftData> {
        return try {
            val json = withContext(dispatchers.io) { prefs.currentShift }
            if (!json.isNullOrBlank()) {
                return Result.success(moshi.adapter(ShiftData::class.java).fromJson(json) ?: ShiftData(UUID.randomUUID()))
            }
            // no stored shift: start from an empty one and let the IO block fill it
            val shiftRef = AtomicReference<ShiftData?>(ShiftData(UUID.randomUUID()))
            withContext(dispatchers.io, ShiftRepositoryLoadCurrentShiftClosure2(this, shiftRef))
            // The cast throws if the IO block left the reference null, and the catch below turns
            // that into a failure.
            Result.success(shiftRef.get() as ShiftData)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Returns true when the count is anything but "0". Any error is logged and yields false. A
     * null date is interpolated as 'null', which SQLite's strftime turns into NULL, so no row
     * matches and the count is "0".
     */
    suspend fun existsIncompleteActivities(workShiftStartDate: Date?): Boolean {
        return try {
            // The NOT IN test on cs.StatusClassId also drops activities with no matching
            // CrmStatuses row, because a NULL status makes the condition NULL.
            val sql = """
                SELECT COUNT(*) 
                FROM Activities a 
                LEFT JOIN ActivityTypes at ON a.ActivityTypeId = at.ActivityTypeId AND at.IncludeInCalendar = 1 
                LEFT JOIN CrmStatuses cs ON a.StatusId = cs.StatusId 
                WHERE strftime('%Y-%m-%d', a.StartDate) = strftime('%Y-%m-%d', '${workShiftStartDate?.toString("yyyy-MM-dd")}') AND a.OwnerId = (SELECT ResourceId FROM User) AND cs.StatusClassId NOT IN (3,5) 
                """.trimIndent()

            val count = loadScalar(sql).getOrThrow
            "0" != count
        } catch (e: Throwable) {
            logError(e)
            false
        }
    }

    /**
     * When xVan is "1" and the user's TransportMeansId parses as a UUID, only that entry is
     * returned, with a fixed label from getString. Otherwise the active ResTransportMeans rows
     * whose date range includes today are listed.
     */
    suspend fun loadTransportMeans(): Result<List<TransportData>> {
        return try {
            val xVanSet = loadScalar("select xVan from configs where CompanyId = '${prefs.companyId}'").getOrThrow
            if (xVanSet == "1") {
                // the user's own transport mean is used when it is set
                val transId = loadScalar("select msx.TransportMeansId as Id from MoreSetxVUsers msx inner join User u on msx.userId = u.ID").getOrThrow
                val id = transId?.toUUIDOrNull()
                if (id != null) {
                    return Result.success(listOf(TransportData(id, getString("\u0391\u03c5\u03c4\u03bf\u03ba\u03af\u03bd\u03b7\u03c4\u03bf \u03a4\u03b9\u03bc\u03bf\u03bb\u03cc\u03b3\u03b7\u03c3\u03b7\u03c2"))))
                }
            }
            val sql = "select * from ResTransportMeans where active = 1 and strfTime('%Y-%m-%d',fromDate) <= strfTime('%Y-%m-%d','now') and strfTime('%Y-%m-%d',toDate) >= strfTime('%Y-%m-%d','now')"
            val res = loadQuery(sql).getOrThrow
            // Rows without a parseable id are skipped. Labels: Code "V1" with Description "Van"
            // gives "Van(V1)", Description only gives "Van", Code only gives "V1", and neither
            // drops the row.
            val list =  res.mapNotNull{ row->
                val resId = row.opt<String>("ResTransportMeansId")?.toUUIDOrNull() ?: return@mapNotNull null
                var text = row.opt<String>("Code") ?: ""
                val desc = row.opt<String>("Description") ?: ""
                if (text.isNotBlank() && desc.isNotBlank()) text = "$desc($text)"
                else if (desc.isNotBlank()) text = desc
                else if (text.isBlank()) return@mapNotNull null
                TransportData(resId, text)
            }
            Result.success(list)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * location.first is stored as longitude and location.second as latitude.
     */
    suspend fun startShift(id: UUID?, startDate: Date?, startMileage: Int, notes: String?, transportation: UUID?, location: Pair<Float, Float>?): Result<Unit> {
        return try {
            val shift = ShiftData(
                id = id ?: UUID.randomUUID(),
                start = startDate,
                end = null,
                mileageStart = startMileage,
                mileageEnd = null,
                transportId = transportation,
                notes = notes,
                locStartLat = location?.second,
                locStartLng = location?.first
            )
            // Runs before anything is handed to the IO block, so a failed send leaves nothing to
            // store.
            sendWorkShift("Insert", shift)
            val json = AtomicReference<String?>(moshi.adapter(ShiftData::class.java).toJson(shift))
            withContext(dispatchers.io, ShiftRepositoryStartShiftClosure2(this, json))
            Result.success()
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Both coordinate pairs use first for longitude and second for latitude. startDate is also
     * passed to the IO block.
     */
    suspend fun endShift(
        id: UUID?,
        startDate: Date?,
        endDate: Date?,
        startMileage: Int,
        endMileage: Int,
        notes: String?,
        transportation: UUID?,
        locStart: Pair<Float, Float>?,
        location: Pair<Float, Float>?
    ): Result<Unit> {
        return try {
            val shift = ShiftData(
                id = id ?: UUID.randomUUID(),
                start = startDate,
                end = endDate,
                mileageStart = startMileage,
                mileageEnd = endMileage,
                transportId = transportation,
                notes = notes,
                locStartLat = locStart?.second,
                locStartLng = locStart?.first,
                locEndLat = location?.second,
                locEndLng = location?.first
            )
            sendWorkShift("Update", shift)
            // the stored shift is replaced by an empty one
            val json = AtomicReference<String?>(moshi.adapter(ShiftData::class.java).toJson(ShiftData(UUID.randomUUID())))
            withContext(dispatchers.io, ShiftRepositoryEndShiftClosure2(this, json, startDate))
            Result.success()
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Throws when the user's resource id cannot be loaded or parsed, using a message from
     * getString. Errors from sendEntity propagate to the caller's catch.
     */
    @Throws(JSONException::class)
    internal suspend fun sendWorkShift(verb: String, shift: ShiftData) {
        val resourceId = loadScalar("select resourceid from resources where userid = (select id from user)").getOrThrow?.toUUIDOrNull() ?: throw Throwable(getString("\u0394\u03b5\u03bd \u03ae\u03c4\u03b1\u03bd \u03b4\u03c5\u03bd\u03b1\u03c4\u03ae \u03b7 \u03c6\u03cc\u03c1\u03c4\u03c9\u03c3\u03b7 \u03c0\u03cc\u03c1\u03bf\u03c5 \u03c7\u03c1\u03ae\u03c3\u03c4\u03b7"))
        // Dates are formatted as yyyy-MM-dd'T'HH:mm:ss. Passing null to JSONObject.put removes the
        // key, so a missing Finish or MilageFinish is left out. TransportMeansId goes through a
        // string template, so a null id is sent as "null".
        val srcData = JSONObject().put("WorkShiftLogId", shift.id.toString())
            .put("ResourceId", resourceId.toString())
            .put("Start", shift.start?.toString("yyyy-MM-dd'T'HH:mm:ss"))
            .put("Finish", shift.end?.toString("yyyy-MM-dd'T'HH:mm:ss"))
            .put("TransportMeansId", "${shift.transportId}")
            .put("MilageStart", shift.mileageStart)
            .put("MilageFinish", shift.mileageEnd)
            .put("Notes", shift.notes)

        // Coordinates are added only when both parts exist, e.g. lat 37.9 and lng 23.7 give "37.9
        // , 23.7".
        if (shift.locStartLat != null && shift.locStartLng != null) {
            srcData.put("CoordinatesStart", "${shift.locStartLat} , ${shift.locStartLng}")
        }
        if (shift.locEndLat != null && shift.locEndLng != null) {
            srcData.put("CoordinatesEnd", "${shift.locEndLat} , ${shift.locEndLng}")
        }
        // The payload holds one job whose EntityID is the same id as WorkShiftLogId, with verb as
        // its Action.
        val jobs = JSONArray()
        val job = JSONObject()
        job.put("EntityID", shift.id.toString())
        job.put("EntityName", "WorkShiftLog")
        job.put("Action", verb)
        job.put("SourceData", srcData)

        jobs.put(job)
        val galaxyData = JSONObject()
        galaxyData.put("Jobs", jobs)

        LogCat.log(ShiftRepositorySendWorkShiftClosure2(galaxyData))
        // getOrThrow makes a failed send throw, so startShift and endShift report it as a failure.
        sendEntity("WorkShiftLog", galaxyData).getOrThrow
    }

}
