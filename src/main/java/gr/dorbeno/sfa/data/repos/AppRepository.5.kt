package gr.dorbeno.sfa.data.repos

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.login.LoginActivity
import gr.dorbeno.sfa.activities.main.model.ShiftConfig
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.ShiftData
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.moshi
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

abstract class AppRepository(
    private val app: Application,
    private val prefs: IPreferences
    ) {
    /*
     ***********************************************************************************************
     * Public functions
     ***********************************************************************************************
     */
    suspend fun allowService(): Boolean {
        return try {
            val companyId = getCompanyId() ?: return false
            val sql = "select module || service from Configs where CompanyId = '$companyId'"
            val result = loadScalar(sql).getOrThrow()
            // The query concatenates module and service as text, so "11" means both flags are 1;
            // any other value, no row or an error denies service.
            result == "11"
        } catch (e: Throwable) {
            logError(e)
            false
        }
    }

    suspend fun shiftsCalendarCompleted(): Boolean {
        val sql = "SELECT ShiftsCalendarCompleted FROM Configs"
        val sCal = loadScalar(sql).getOrNull()
        // A missing row, null column or failed query reads as not completed.
        return (sCal != null && sCal == "1")
    }

    suspend fun getShiftConfig(): Result<ShiftConfig> {
        return try {
            val sql =
                "SELECT max(ShiftsEnabled) ShiftsEnabled, max(ShiftsDenyMultiple) ShiftsDenyMultiple, max(ShiftsMandatory) ShiftsMandatory FROM Configs"
            val query = loadQuery(sql).getOrThrow()
            val row = query.firstOrNull()
                ?: throw Throwable(getString("Δεν υπάρχουν εγγραφές παραμετροποίησης"))
            val enabled = row.opt("ShiftsEnabled", "0") == "1"
            val denyMultiple = row.opt("ShiftsDenyMultiple", "0") == "1"
            val mandatory = row.opt("ShiftsMandatory", "0") == "1"

            Result.success(ShiftConfig(mandatory, denyMultiple, enabled))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun isDirect(): Boolean {
        val sql = "SELECT online FROM Configs WHERE CompanyId = '${prefs.companyId}'"
        val s = loadScalar(sql).getOrNull()
        return (s != null && s == "1")
    }

    suspend fun isDirectReceipts(): Boolean{
        val sql = "SELECT onlineReceipts FROM Configs WHERE CompanyId = '${prefs.companyId}'"
        val s = loadScalar(sql).getOrNull()
        return (s != null && s == "1")
    }

    suspend fun getLocation(): Result<Location> {
        // Both fine and coarse permissions must be granted; lacking either one returns a failure
        // without querying the location client.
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
        // lastLocation can complete with null when the device has no cached fix; both that and a
        // task failure resume with null, so the coroutine always resumes exactly once.
        return suspendCoroutine<Location?> { cont ->
            FusedLocationProviderClient(SFA.getContext()).lastLocation.addOnSuccessListener { location ->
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
            // Only the null check has effect here; toString() never returns null.
            if (companyId == null || companyId.toString() == null) {
                return false
            }
            val config = getShiftConfig().getOrThrow()
            val currentShift = prefs.currentShift
            val gson = currentShift?.let {
                moshi.adapter(ShiftData::class.java).fromJson(currentShift)
            }
            // A shift counts as started only when the stored JSON parses and has a start value; a
            // missing or null preference means no shift.
            val isStarted = gson?.start != null
            // Work is blocked only when shifts are enabled and mandatory and no shift is started;
            // any failure while reading config also blocks it.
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

    fun restartApp(context: Context = SFA.getApplication().applicationContext ?: SFA.getContext()) {
        val mStartActivity = Intent(context, LoginActivity::class.java)
        app.startActivity(mStartActivity.apply {
            // CLEAR_TASK together with NEW_TASK drops the existing back stack so login opens as
            // the only activity; NEW_TASK is also needed because the start is made from the
            // Application context.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
        })
    }

    fun toggleSetting(setting: String): Boolean {
        return try {
            // An unset key starts as false, so the first toggle stores true.
            val b = prefs.getBoolean(setting, false)
            prefs.setBoolean(setting, !b)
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
     * A blank or non-numeric preference falls back to 1.
     */
    val snackBarDuration: Int
        get() = prefs.snackbarDuration.toIntOrNull() ?: 1

    fun getPreferenceValue(resId: Int): String {
        val key = app.getString(resId)
        // The string resource gives the preference key that resolve looks up.
        return prefs.resolve(key)
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            app,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

}
