/*
 * Holds process-wide access points: the Application passed to setup, a context taken from it,
 * database helper factories, toast shortcuts and a pluggable location source. setup must run
 * before any member that reads context, because Application is lateinit and reading it earlier
 * throws UninitializedPropertyAccessException.
 */
package gr.dorbeno.sfa

import android.app.Application
import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.db.ErrorDBHelper
import gr.dorbeno.sfa.db.MainDBHelper
import java.util.concurrent.Executor

object SFA {
    @JvmStatic
    var Activity: AppCompatActivity? = null
    /**
     * Supplied through setup and null until then, which getLocation treats as having no provider.
     */
    private var mLocationProvider: ((executor: Executor?, callback: (Location?, Exception?) -> Unit) -> Unit)? = null
    @JvmStatic
    lateinit var Application: Application
        private set

    fun setup(application: Application, locationProvider: (executor: Executor?, callback: (Location?, Exception?) -> Unit) -> Unit) {
        Application = application
        mLocationProvider = locationProvider
    }

    @JvmStatic
    @JvmOverloads
    fun getDBHelper(dbName: String = MainDBHelper.DATABASE_NAME) = MainDBHelper(context, dbName)

    /**
     * Builds a new MainDBHelper with the default name on every read, so two reads give two
     * separate objects.
     */
    @JvmStatic
    val dbHelper: MainDBHelper
        get() = MainDBHelper(context)

    @JvmStatic
    val errorDBHelper: ErrorDBHelper
        get() = ErrorDBHelper(context)

    @JvmStatic
    val context: Context get() = Application.applicationContext

    @JvmStatic
    fun showToast(text: CharSequence, duration: Int) = Toast.makeText(context, text, duration).show()

    @JvmStatic
    fun showToast(@StringRes resId: Int, duration: Int) = Toast.makeText(context, resId, duration).show()

    // Falls back to an empty result when no location provider has been set up
    @JvmOverloads
    @JvmStatic
    fun getLocation(executor: Executor? = null, callback: (Location?, Exception?) -> Unit) =
            mLocationProvider?.invoke(executor, callback) ?: callback(null, null)

}
