package gr.dorbeno.sfa.activities.login

import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

/** The launcher activity from the manifest, the first-run wizard, login against the sync server stand-in,
 * the customizations it serves, then the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LoginJourneyTest : JobStart() {

    @Test
    fun launcherRunsTheWizardThenLogsIn() {
        val activity = Journey.launch()
        Journey.toServerStep(activity)
        // The server step refuses the placeholder address that the code names, and takes the stand-in's
        Journey.serverStep(activity, "http://server", "")
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ServerFragment")?.view)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        Journey.serverStep(activity, "http://127.0.0.1", server.port().toString())
        Journey.shown(activity, "CredentialsFragment")

        // The server accepts the login; its customization check answers "update needed" for a new device
        Journey.enterCredentials(activity, "demo", "demo")
        // a first login on the device: the app registers it (the server knows the seeded device), then logs in
        Journey.registerDevice(activity)
        // Android runs the started service; it downloads and unpacks the customizations, then the user logs in again
        Journey.runCustomizationDownload(activity)
        Journey.logIn(activity)

        val main = Journey.next(activity, MainActivity::class.java)
        assertTrue(activity.isFinishing)
        // The main screen opens (its agenda of the day by default)
        Journey.waitFor("the main screen shows") { main.supportFragmentManager.fragments.isNotEmpty() }
        Journey.print(main, "MainActivity")
        assertTrue(!main.isFinishing)
    }
}
