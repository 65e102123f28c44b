/*
 * Exposes appointment operations as `Result` values and hands the actual work to an
 * `AppointmentModule` built from this repository. Each method catches any `Throwable` the module
 * throws and returns it as a failure instead of letting it propagate. Callers therefore check the
 * returned `Result` rather than wrapping calls in try/catch.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.AppointmentData
import gr.dorbeno.sfa.modules.appointments.AppointmentModule

class CalendarRepository(
    application: Application, dbManager: DBManager, fileManager: FileManager,
    preferences: IPreferences, client: IClient, btm: BTManager,
) :
    AppRepository(application, dbManager, fileManager, preferences, client, btm) {


    /**
     * Built on first access and given this repository, so the module is only created once
     * construction has finished and is then reused by every call.
     */
    private val appointmentModule: AppointmentModule by lazy { AppointmentModule(this) }

    suspend fun loadAllAppointments(): Result<List<AppointmentData>> =
        try {
            Result.success(appointmentModule.loadAllAppointments(null))
        } catch (exception: Throwable) {
            Result.failure(exception)
        }

    suspend fun loadAppointmentInfo(activityId: String): Result<Map<String, String?>> =
        try {
            Result.success(appointmentModule.loadAppointmentViewParams(activityId))
        } catch (exception: Throwable) {
            Result.failure(exception)
        }

    suspend fun changeAppointmentDate(
        id: String,
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
    ): Result<Unit> =
        try {
            // The argument order differs from this method's own signature: the module takes hour
            // and minute before year, month and day.
            appointmentModule.changeAppointmentDate(id, hour, minute, year, month, day)
            Result.success()
        } catch (exception: Throwable) {
            Result.failure(exception)
        }

    companion object {
        const val TAG = "CalendarRepository" // Tag used for debug
    }
}
