/*
 * Reads appointments through query templates that the repository loads. It turns each row into
 * AppointmentData, moves an appointment to a new start while keeping its duration, lists the
 * statuses allowed for an activity's type, and records status changes together with a history row.
 * Each template is loaded on first use and then kept in a field. Missing or malformed data stops
 * the call with a thrown Throwable that carries a translated or repository-provided message.
 */
package gr.dorbeno.sfa.modules.appointments

import android.graphics.Color
import android.location.Location

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.db.QueryInfo
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.data.repos.entities.ActivityStatusData
import gr.dorbeno.sfa.data.repos.entities.AppointmentData
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.ui.dayview.toDayTime
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.toDbVal
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.toDate
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.toDate
import gr.dorbeno.sfa.utils.date.toStartOfDay
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppointmentModule
(
	private val repo: AppRepository

) {

	// Holds the list template once it has loaded. It stays null until a load succeeds, because
	// getOrThrow throws before also runs, so the next call tries the load again.
	private var appointmentQuery: QueryInfo? = null
	// Holds the view-params template, cached the same way as appointmentQuery.
	private var appointmentDataQuery: QueryInfo? = null

	private val translator: Translator by lazy { Localization }

	// A null date gives the range 1970-01-01 to 3000-01-01, which covers every appointment. A
	// given date becomes both bounds, so only that day is returned.
	suspend fun loadAllAppointments(date: Date?): List<AppointmentData> {
		val query = appointmentQuery ?: repo.loadQueryInfo("anew/models/appointment_list.tbd").getOrThrow.also {
			appointmentQuery = it
		}
		// The template must declare fromDate, toDate and companyId, matched without regard to
		// case. Otherwise the call fails before any SQL is built.
		val hasFromDate = query.variables.count { it.equals("fromDate", true) } != 0
		val hasToDate = query.variables.count { it.equals("toDate", true) } != 0
		val hasCompanyId = query.variables.count { it.equals("companyId", true) } != 0
		if (!(hasFromDate && hasToDate && hasCompanyId))
			throw Throwable(
				translator.translate(
					"Λάθος παραμετροποίηση ερωτήματος, δεν βρέθηκαν οι παράμετροι %s",
					"fromDate , toDate ή companyId"
				)
			)

		// Values are pasted into the [[...]] placeholders as plain text, and the replace ignores
		// case.
		val startDate = date?.toString("yyyy-MM-dd") ?: "1970-01-01"
		val endDate = date?.toString("yyyy-MM-dd") ?: "3000-01-01"
		val sql = query.query
			.replace("[[fromDate]]", startDate, true)
			.replace("[[toDate]]", endDate, true)
			.replace("[[companyId]]", repo.getCompanyId().toString(), true)

		// Each row must have id, date, timeFrom and timeTo. A single row missing any of them
		// throws, and the whole list is lost rather than returned in part.
		val result = repo.loadQuery(sql).getOrThrow
		val items = mutableListOf<AppointmentData>()
		result.forEach {

			val id = it.opt<String>("id")
				?: throw  Throwable(
					repo.getString(
						"Σφάλμα φόρτωσης ραντεβού, δεν βρέθηκε id για %s",
						it.toString()
					)
				)

			val title = it.opt<String>("title") ?: "-"
			val subTitle = it.opt<String>("subTitle") ?: "-"
			val shortTitle = it.opt<String>("shortTitle") ?: "-"
			val shortSubTitle = it.opt<String>("shortSubTitle") ?: "-"
			val dateStr = it.opt<String>("date")
				?: throw Throwable(
					repo.getString(
						"Σφάλμα κατά τη φόρτωση του ραντεβού, δεν βρέθηκε ημερομηνία έναρξης για %s",
						it.toString()
					)
				)
			// A date that does not match yyyy-MM-dd parses to null and raises the same error as a
			// missing date.
			val parsedDate = dateStr.toDate("yyyy-MM-dd")
			val day = parsedDate?.toStartOfDay() // remove the time part
				?: throw Throwable(
					repo.getString(
						"Σφάλμα κατά τη φόρτωση του ραντεβού, δεν βρέθηκε ημερομηνία έναρξης για %s",
						it.toString()
					)
				)
			val timeFrom = it.opt<String>("timeFrom")?.toDayTime("HH:mm") // remove the date part
				?: throw  Throwable(
					repo.getString(
						"Σφάλμα φόρτωσης ραντεβού, δεν βρέθηκε ώρα έναρξης για %s",
						it.toString()
					)
				)
			val timeTo = it.opt<String>("timeTo")?.toDayTime("HH:mm") // remove the date part
				?: throw  Throwable(
					repo.getString(
						"Σφάλμα φόρτωσης ραντεβού, δεν βρέθηκε ώρα λήξης για %s",
						it.toString()
					)
				)
			// True only when the column parses to exactly 1. Null, "0" or non-numeric text gives
			// false.
			val cancelled = it.opt<String>("cancelled")?.toIntOrNull() == 1
			val colorStr = it.opt<String>("color")
			val color = colorStr ?: "#2196f3"
			// A missing color and an unparsable color both end up as the same default blue. Only
			// the unparsable case is logged as invalid.
			val colorInt = try {
				Color.parseColor(color)
			} catch (e: Throwable) {
				LogCat.log { "Invalid appointment color: ${e.message}" }
				Color.parseColor("#2196f3")
			}
			LogCat.log { "Appointment color $colorStr -> $colorInt" }
			val finished = it.opt<String>("finished")?.toIntOrNull() == 1
			// Left null when the column is missing or not a number.
			val priority = it.opt<String>("priority")?.toIntOrNull()

			// Icons are looked up by name; unknown icons fall back to a question mark
			val resId = it.opt<String>("icon")?.let { id ->
				val name = "icon_$id"
				IconUtils.getIconIdFromName(name)
			} ?: R.drawable.ic_question_mark

			val item = AppointmentData(
				id,
				title,
				subTitle,
				shortTitle,
				shortSubTitle,
				day,
				timeFrom,
				timeTo,
				cancelled,
				finished,
				priority,
				colorInt,
				resId
			)
			items.add(item)
		}
		return items
	}

	// The id is inserted with its single quotes doubled, so O'Neil becomes O''Neil. An empty
	// single-line result means no match, and it throws a MessageThrowable.
	suspend fun loadAppointmentViewParams(id: String): Map<String, String> {
		val query = appointmentDataQuery ?: repo.loadQueryInfo("anew/models/appointment_view_params.tbd")
			.getOrThrow("Δεν μπόρεσαν να φορτωθούν οι παράμετροι προβολής").also { appointmentDataQuery = it }

		// Only AppointmentId must be declared. [[CompanyId]] is replaced if it is present, and
		// nothing happens otherwise.
		val hasActivityId = query.variables.count { it.equals("AppointmentId", true) } != 0
		if (!hasActivityId)
			throw Throwable(
				translator.translate(
					"Λάθος παραμετροποίηση ερωτήματος,δεν βρέθηκε η παράμετρος %s",
					"AppointmentId"
				)
			)
		val sql = query.query
			.replace("[[CompanyId]]", repo.getCompanyId().toString(), true)
			.replace(APPOINTMENT_ID, id.replace("'", "''"), true)

		val result = repo.loadSingleLineQuery(sql).getOrThrow
		if (result.isEmpty()) {
			throw MessageThrowable("Δεν ήταν δυνατή η εύρεση της συνάντησης με κωδικό $id")
		}
		return result
	}

	// A negative year, month or day keeps that part of the current start. month uses Calendar's
	// zero-based months. The duration is kept: a 10:00–11:30 appointment moved to hour 14, minute
	// 15 becomes 14:15–15:45.
	suspend fun changeAppointmentDate(
		id: String,
		hour: Int,
		minute: Int,
		year: Int = -1,
		month: Int = -1,
		day: Int = -1
	) {
		// Load appointment data
		val data = repo.loadSingleLineQuery(SQL_SELECT_APPOINTMENT.replace(APPOINTMENT_ID, id.replace("'", "''")))
			.getOrThrow("Υπήρξε πρόβλημα κατά την φόρτωση των δεδομένων της συνάντησης")

		// The next line remove the seconds part of the dates.
		val startDate = data.opt<String>("startDate")?.toDate()?.apply{
			set(Calendar.SECOND, 0)
			set(Calendar.MILLISECOND, 0)
		}
				?: throw Throwable(translator.translate("Μη έγκυρη ώρα έναρξης συνάντησης"))

		// These defaults come from the stored start, so moving only the time keeps the original
		// day.
		val defYear = if (year < 0) startDate.get(Calendar.YEAR) else year
		val defMonth = if (month < 0) startDate.get(Calendar.MONTH) else month
		val defDay = if (day < 0) startDate.get(Calendar.DAY_OF_MONTH) else day

		val finishDate = data.opt<String>("finishDate")?.toDate()?.apply {
			set(Calendar.SECOND, 0)
			set(Calendar.MILLISECOND, 0)
		} ?: throw Throwable(translator.translate("Μη έγκυρη ώρα τέλους συνάντησης"))

		// A missing or non-numeric RecordStatus is treated as NEW.
		val recordStatus = RecordStatus.fromValue(data.opt<String>("RecordStatus")?.toIntOrNull() ?: RecordStatus.NEW.value)

		// Seconds and milliseconds were cleared on both ends, so the difference is in whole
		// minutes. A finish at or before the start is rejected.
		val diff = finishDate.time.time - startDate.time.time

		if (diff <= 0) {
			throw Throwable(translator.translate("Μη έγκυρη διάρκεια συνάντησης"))
		}

		// Begins at the current moment, but every field from year down to millisecond is
		// overwritten below, so none of the current time is left.
		val newDate = Calendar.getInstance()

		newDate.set(Calendar.YEAR,defYear)
		newDate.set(Calendar.MONTH,defMonth)
		newDate.set(Calendar.DAY_OF_MONTH,defDay)

		newDate.set(Calendar.HOUR_OF_DAY,hour)
		newDate.set(Calendar.MINUTE,minute)
		newDate.set(Calendar.SECOND, 0)
		newDate.set(Calendar.MILLISECOND, 0)

		val dateStart = newDate.time.toString("yyyy-MM-dd'T'HH:mm:ss")
		// Shifts the end by the duration in seconds. Calendar rolls it over into the next day if
		// needed, for example 23:30 plus 60 minutes gives 00:30.
		newDate.add(Calendar.SECOND, (diff / 1000).toInt())
		val dateEnd = newDate.time.toString("yyyy-MM-dd'T'HH:mm:ss")

		// A record that was submitted, modified or final becomes MODIFIED. Any other state,
		// including NEW, is written as NEW.
		val newRecordStatus = when (recordStatus) {
			RecordStatus.SUBMITTED, RecordStatus.MODIFIED, RecordStatus.OFFLINE_FINAL, RecordStatus.FINAL -> RecordStatus.MODIFIED
			else -> RecordStatus.NEW
		}

		// Save changes in database
		repo.execute(
			SQL_MOVE_APPOINTMENT, arrayOf(
				newRecordStatus.value, dateStart, dateEnd, id
			)
		)
	}

	// Returns the statuses linked to this activity's type, ordered by OrderNo. Rows missing
	// StatusId, Code, or a numeric StatusClassId or OrderNo are skipped. A missing description
	// gets the repository's "unknown" label.
	suspend fun getActivityStatuses(activityId: String): List<ActivityStatusData> {
		return repo
			.loadQuery("SELECT cs.Description as Description, cs.StatusId as StatusId, cs.StatusClassId, cas.OrderNo, at.Code       FROM CrmActivityStatuses cas INNER JOIN ActivityTypes at ON at.ActivityTypeId=cas.AcTyID INNER JOIN CrmStatuses cs ON cs.StatusId=cas.StatusId INNER JOIN Activities act ON act.ActivityTypeId=at.ActivityTypeId AND act.ActivityId=${activityId.toDbVal()}    ORDER BY cas.OrderNo asc")
			.getOrThrow
			.mapNotNull {
				ActivityStatusData(
					statusId = it.opt("StatusId") ?: return@mapNotNull null,
					statusClassId = it.opt<String>("StatusClassId")?.toIntOrNull() ?: return@mapNotNull null,
					code = it.opt("Code") ?: return@mapNotNull null,
					description = it.opt("Description") ?: repo.getString("Άγνωστο"),
					orderNo = it.opt<String>("OrderNo")?.toIntOrNull() ?: return@mapNotNull null)
			}
	}

	// Runs on the IO dispatcher. It first checks that merchandising is complete when the
	// configuration requires it. It then runs two statements through executeQueries: the update,
	// then the history insert.
	@Suppress("BlockingMethodInNonBlockingContext")
	suspend fun setStatus(activityId: String, statusId: String, statusClassId: Int, location: Location?) {
		withContext(Dispatchers.IO) {
			val checkMerch = repo.loadScalar("SELECT AppointmentsMerchandisingCompletionRequired FROM Configs WHERE CompanyId = (SELECT Value FROM Prefs WHERE Key = 'companyId' )").getOrThrow
			// The check applies only when the config value is exactly "1" and statusClassId is
			// within STATUS_DONE..STATUS_CANCELED as withIn defines it. It counts today's active,
			// visible plan lines that are not completed, and any non-zero count blocks the change
			// with a warning.
			if ("1" == checkMerch && statusClassId.withIn(STATUS_DONE, STATUS_CANCELED)) {
				val today = Date().toString("yyyy-MM-dd") + "T00:00:00"
				val sql = "SELECT COUNT(CASE WHEN Completed THEN null ELSE 1 END)    FROM ActivityMerchPlanInfo   WHERE activityId = ${activityId.toDbVal()} AND active = 1 AND start <= ${today.toDbVal()} AND finish >= ${today.toDbVal()} AND ShowLine = 1"
				val requiredCompleted = repo.loadScalar(sql).getOrThrow
				if ("0" != requiredCompleted) {
						throw MessageThrowable("Υποχρεωτική ολοκλήρωση πλάνων merchandising για την αποθήκευση σε αυτή την κατάσταση",
							isWarning = true)
				}
			}

			val changeScript = ArrayList<String>()
			val builder: StringBuilder = StringBuilder("UPDATE Activities ")
			// Rows in FINAL or SUBMITTED are set to 1. Other rows keep their RecordStatus, and a
			// null one becomes -1.
			builder
				.append("  SET RecordStatus = CASE ")
				.append("    WHEN RecordStatus IN (${RecordStatus.FINAL.toDbVal()},${RecordStatus.SUBMITTED.toDbVal()}) THEN 1 ")
				.append("    ELSE Coalesce(RecordStatus,-1) ")
				.append("  END ")
				.append("  , StatusId = ${statusId.toDbVal()}")
				.append("  , StatusClassId = ${statusClassId.toDbVal()} ")
			// Started stamps ActualStart, and done or canceled stamps ActualFinish, each with the
			// device's local time. Other classes set neither.
			when (statusClassId) {
				STATUS_STARTED ->
					builder.append(", ActualStart = strFTime('%Y-%m-%dT%H:%M:%S','now', 'localtime') ")
				STATUS_DONE, STATUS_CANCELED ->
					builder.append(", ActualFinish = strFTime('%Y-%m-%dT%H:%M:%S','now', 'localtime') ")
			}


			// coalesce keeps coordinates that are already stored, so only the first done or cancel
			// records a position.
			if (location != null && (statusClassId  == STATUS_DONE || statusClassId == STATUS_CANCELED)) {
				builder.append(", Latitude=coalesce(Latitude, ${location.latitude.toDbVal()}) ")
				builder.append(", Longitude=coalesce(Longitude,${location.longitude.toDbVal()}) ")
			}
			builder.append("   WHERE ActivityId = ${activityId.toDbVal()}")
			changeScript.add(builder.toString())

			// The insert reads the activity row after the update, so it must come second in
			// changeScript. The previous status and owner come from the newest history row by
			// Timestamp. For an activity with no history, the LEFT JOIN leaves them null.
			builder.clear()
			builder.append("INSERT INTO ActivityHistory ")
			builder.append("(ActivityHistoryId, ActivityId, FromStatusId, ToStatusId, ")
			builder.append("FromOwnerId, ToOwnerId, ChangedDate, ResourceId, CompanyId, ")
			builder.append("SiteId, AccountId, Timestamp, GPSCoordination)")
			val changeDateExpr = "strFTime('%Y-%m-%dT%H:%M:%S','now', 'localtime')"
			builder.append("SELECT ${UUID.randomUUID().toDbVal()}, a.ActivityId, previous.statusId,a.StatusId, " +
				"previous.ownerId, a.OwnerId,${changeDateExpr} , a.OwnerId, a.CompanyId, " +
				"a.AccountAddressId, a.AccountId,${System.currentTimeMillis().toDbVal()}, ")
			// The position is stored as a single "latitude,longitude" text value, or null when no
			// location is given.
			if (location != null) {
				builder.append(
					"${(location.latitude.toString() + ',' + location.longitude).toDbVal()}")
			} else {
				builder.append("null ")
			}
			builder.append(" FROM Activities a LEFT JOIN ( ")
			builder.append(" SELECT activityId, toStatusId statusId, toOwnerId ownerId from activityHistory ah1 ")
			builder.append(" WHERE Timestamp = (SELECT MAX(Timestamp) FROM activityHistory ah2 WHERE ah2.activityId = ah1.activityId)) previous ")
			builder.append(" ON a.ActivityId = previous.activityId ")
			builder.append(" WHERE a.activityId = ${activityId.toDbVal()}")
			changeScript.add(builder.toString())

			repo.executeQueries(changeScript).getOrThrow

		}

	}

	companion object {
		/**
		 * This placeholder appears both in the view-params template and inside the quotes of
		 * SQL_SELECT_APPOINTMENT, so ids must have their quotes doubled before substitution.
		 */
		private const val APPOINTMENT_ID = "[[AppointmentId]]"
		private const val SQL_SELECT_APPOINTMENT = "SELECT * FROM Activities WHERE ActivityId = '$APPOINTMENT_ID'"
		/**
		 * Parameter order is RecordStatus, StartDate, FinishDate, ActivityId, which matches the
		 * array passed in changeAppointmentDate.
		 */
		private const val SQL_MOVE_APPOINTMENT =
			"UPDATE Activities SET RecordStatus = ?, StartDate = ?, FinishDate =? WHERE ActivityId = ?"

		/**
		 * Compared with StatusClassId in setStatus to pick which timestamp, position and
		 * merchandising rules apply.
		 */
		const val STATUS_STARTED = 2
		const val STATUS_DONE = 3
		const val STATUS_CANCELED = 5
	}
}
