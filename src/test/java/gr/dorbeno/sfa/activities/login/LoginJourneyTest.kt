package gr.dorbeno.sfa.activities.login

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.service.customization.download.DownloadCustomizationService
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sfaserver.SyncServer
import java.nio.file.Files

/** J1-J4, J7: the launcher activity from the manifest, the first-run wizard, login against the sync server stand-in,
 * the customizations it serves, then the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LoginJourneyTest {

    private lateinit var server: SyncServer

    @Before
    fun startServer() {
        server = SyncServer.start(0, Files.createTempDirectory("sfa-server").toFile()).quiet(true)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun launcherRunsTheWizardThenLogsIn() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get() as FragmentActivity
        assertTrue(activity is LoginActivity)

        fun shown(tag: String) = waitFor("$tag shown") { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }.also { print(activity, tag) }
        fun click(id: Int) { activity.findViewById<Button>(id)!!.performClick(); idle() }

        shown("DictionaryLoadFragment")
        shown("WelcomeFragment"); click(R.id.welcome_step_button)
        shown("PermissionFragment")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.permission_step_button)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()

        shown("ServerFragment")
        activity.findViewById<EditText>(R.id.server_url_text)!!.setText("http://server")
        click(R.id.server_url_done_button)
        val refused = ShadowToast.getTextOfLatestToast()
        assertNotNull("the placeholder address is refused", activity.supportFragmentManager.findFragmentByTag("ServerFragment")?.view)
        activity.findViewById<EditText>(R.id.server_url_text)!!.setText("http://127.0.0.1")
        activity.findViewById<EditText>(R.id.server_port_text)!!.setText(server.port().toString())
        click(R.id.server_url_done_button)

        shown("CredentialsFragment")
        assertNotNull(activity.findViewById<EditText>(R.id.login_username_text))
        activity.findViewById<EditText>(R.id.login_username_text)!!.setText("demo")
        activity.findViewById<EditText>(R.id.login_password_text)!!.setText("demo")
        click(R.id.login_button)

        // J3: the server accepts the login; its customization check answers "update needed" for a new device
        waitFor("the customizations download starts") {
            shadowOf(app).peekNextStartedService()?.component?.className == DownloadCustomizationService::class.java.name
        }

        // J4: Android runs the started service; it downloads and unpacks the customizations, then the user logs in again
        Robolectric.buildService(DownloadCustomizationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("the customizations are in") { ShadowToast.getTextOfLatestToast() != refused }
        click(R.id.login_button)

        waitFor("the main screen starts") { shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        assertTrue(activity.isFinishing)
        // J7: the main screen opens (its agenda of the day by default)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor("the main screen shows") { main.supportFragmentManager.fragments.isNotEmpty() }
        print(main, "MainActivity")
        assertTrue(!main.isFinishing)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting until $what")
    }

    /** Prints the texts that the screen shows, as the start command's output. */
    private fun print(activity: Activity, step: String) {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        println("[$step] " + texts.joinToString(" | "))
    }
}
