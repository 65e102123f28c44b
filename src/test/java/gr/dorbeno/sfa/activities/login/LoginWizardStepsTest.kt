/*
 * Drives the login screen's first-run wizard against the test's sync server. It checks how many
 * steps the wizard counts, the order it shows them in, and how the server step checks its address.
 * The helper at() reads the view model's current step and compares the length of the step row's
 * text with the step count, so the row holds one character per step. The first test runs a new
 * install to the end, then launches again to check that finished steps are dropped. The second
 * test grants storage first, then feeds the server step refused inputs before a valid one.
 */
package gr.dorbeno.sfa.activities.login

import android.Manifest
import android.widget.TextView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The login view model's wizard rules: which step follows which, the step row, the server address it refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LoginWizardStepsTest : JobStart() {

    /**
     * Not-null asserted, so a missing steps view fails the test at this point.
     */
    private fun stepRow(login: LoginActivity) = login.findViewById<TextView>(R.id.steps)!!

    private fun at(login: LoginActivity, tag: String, step: Int) {
        Journey.shown(login, tag)
        assertEquals(step, login.vm.currentProgress.value)
        assertEquals(login.vm.maxProgress, stepRow(login).text.length)
    }

    @Test
    fun stepsFollowInOrderAndDoneStepsAreSkippedAtTheNextStart() {
        val login = Journey.launch()
        // a new install: dictionary, welcome, storage permission, server; no migration
        assertEquals(4, login.vm.maxProgress)
        at(login, "DictionaryLoadFragment", 1)
        at(login, "WelcomeFragment", 2)
        Journey.click(login, R.id.welcome_step_button)
        at(login, "PermissionFragment", 3)
        // The grant goes to the shadowed application first. Both the permission check behind the
        // button and the result delivered by hand then see storage as granted.
        shadowOf(login.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Journey.click(login, R.id.permission_step_button)
        // Robolectric shows no permission dialog, so the activity's callback is called directly
        // with request code 0 and a granted result.
        login.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        at(login, "ServerFragment", 4)
        Journey.serverStep(login, "http://127.0.0.1", server.port().toString())
        Journey.shown(login, "CredentialsFragment")
        // After the server step the current step goes back to 0, because the credentials screen
        // lies outside the counted steps.
        assertEquals(0, login.vm.currentProgress.value)

        // the next start has no steps left: the credentials step straight away, without the step row
        val again = Journey.launch()
        Journey.shown(again, "CredentialsFragment")
        assertEquals(0, again.vm.maxProgress)
        assertNotEquals(android.view.View.VISIBLE, stepRow(again).visibility)
    }

    @Test
    fun serverStepRefusesBadAddressesAndAddsTheScheme() {
        // storage already granted: that step is left out
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val login = Journey.launch()
        // There are three steps instead of four (4 − 1 = 3) because the storage step is dropped.
        assertEquals(3, login.vm.maxProgress)
        Journey.shown(login, "DictionaryLoadFragment")
        Journey.shown(login, "WelcomeFragment"); Journey.click(login, R.id.welcome_step_button)
        // The server step is step 3 here, where it was step 4 on a new install.
        at(login, "ServerFragment", 3)

        val port = server.port().toString()
        // Refused cases: an empty address, an address that already carries an upper-case scheme,
        // port 70000, which is beyond the 65535 range of ports, and port 80a, which is not a
        // number.
        listOf("" to port, "HTTPS://Server.example" to port, "127.0.0.1" to "70000", "127.0.0.1" to "80a").forEach { (url, p) ->
            ShadowToast.reset()
            Journey.serverStep(login, url, p)
            assertNotNull("refused $url:$p", ShadowToast.getTextOfLatestToast())
            assertNotNull(login.supportFragmentManager.findFragmentByTag("ServerFragment")?.view)
            assertEquals("http://server", login.vm.repo.serverIp)
        }

        Journey.serverStep(login, "127.0.0.1", port)
        Journey.shown(login, "CredentialsFragment")
        assertEquals("http://127.0.0.1", login.vm.repo.serverIp)
        assertEquals(port, login.vm.repo.port)
    }
}
