/*
 * Drives the login failures and side paths against SyncServer instances started per test, each on
 * its own temporary directory. Each test runs the wizard up to the credentials step through
 * atCredentials. It then checks what the app did through toasts, dialog fragments found by tag,
 * and the activities and services it started, which Robolectric records rather than runs. A test
 * that needs a service builds it itself with Robolectric.buildService from the recorded intent.
 * Every server made by start is kept in servers, and stopServers stops it after each test.
 */
package gr.dorbeno.sfa.activities.login

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.service.customization.download.DownloadCustomizationService
import gr.dorbeno.sfa.service.customization.upload.UploadCustomizationService
import gr.dorbeno.sfa.service.version.DownloadVersionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sfaserver.SyncServer
import java.io.File
import java.nio.file.Files

/** Login's refusals (wrong password, empty user name), a new device's registration, the biometric
 * quick login, the two-factor code, the forced customization download
 * from the logo, the device configs the app uploads when the server has none, and a newer app from the server handed to the
 * installer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LoginJobsTest {

    /**
     * Holds every server started through start, including the extra ones some tests make, so none
     * outlives its test.
     */
    private val servers = mutableListOf<SyncServer>()
    private lateinit var server: SyncServer

    private fun start(assets: File? = null): SyncServer {
        val dir = Files.createTempDirectory("sfa-server").toFile()
        // A fresh temporary data directory per server keeps the devices, sessions and uploads it
        // writes from leaking between tests; an assets directory, when given, decides which
        // configs that server has.
        return (if (assets == null) SyncServer.start(0, dir) else SyncServer.start(0, dir, assets)).quiet(true).also { servers += it }
    }

    @Before
    fun startServer() { server = start() }

    @After
    fun stopServers() = servers.forEach { it.stop() }

    /**
     * A fresh launch whose wizard points at `to`, leaving the activity on the credentials step.
     */
    private fun atCredentials(to: SyncServer = server) = Journey.launch().also { Journey.wizard(it, to) }

    private fun dialog(login: LoginActivity, tag: String): AlertDialog {
        // Waits until the dialog is showing, not just added, since a DialogFragment creates its
        // dialog only after the commit; the cast below throws if it is not an AlertDialog.
        Journey.waitFor("$tag shows") { (login.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (login.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /**
     * Reads only the latest toast and matches a substring, so a later toast hides an earlier one.
     */
    private fun toast(text: String) = Journey.waitFor("the message '$text'") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    private fun nextService(login: LoginActivity, cls: Class<*>): Intent {
        // Peeking leaves the intent queued so the wait can poll; only the head of the queue is
        // checked, so any other service started first makes this wait fail.
        Journey.waitFor("${cls.simpleName} starts") { shadowOf(login.application).peekNextStartedService()?.component?.className == cls.name }
        // Taking the intent off the queue lets later peeks see only services started after it.
        return shadowOf(login.application).nextStartedService
    }

    @Test
    fun wrongPasswordStaysOnTheCredentialsWithTheServersRefusal() {
        val login = atCredentials()
        Journey.enterCredentials(login, "demo", "demo")
        Journey.registerDevice(login)
        // The first login queues the customization download, which is consumed here so that the
        // null peek at the end proves the wrong password started nothing further.
        nextService(login, DownloadCustomizationService::class.java)
        Journey.enterCredentials(login, "demo", "wrong")
        toast("Invalid UserName or Password")
        assertNotNull(login.supportFragmentManager.findFragmentByTag("CredentialsFragment")?.view)
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(shadowOf(login.application).peekNextStartedService())
    }

    @Test
    fun newDeviceIsRegisteredThroughTheDialogAndWaitsForTheAdministrator() {
        // An unregistered status sends the login through registration, after which the server
        // stores the name given and marks the device INACTIVE.
        server.setDeviceStatus(HostApplication.DEVICE_ID, "UNREGISTERED")
        val login = atCredentials()
        Journey.enterCredentials(login, "demo", "demo")
        Journey.registerDevice(login, "Tablet 7")
        toast("Η συσκευή δεν είναι ενεργή")
        val devices = File(server.dataDir(), "devices.json").readText()
        assertTrue(devices, devices.contains("\"Tablet 7\"") && devices.contains("INACTIVE"))
        // While the device is inactive, no service is started.
        assertNull(shadowOf(login.application).peekNextStartedService())
        // the settings' device status tells the same
        Journey.click(login, R.id.login_settings)
        val settings = Journey.next(login, gr.dorbeno.sfa.activities.settings.SettingsActivity::class.java)
        settings.findViewById<com.google.android.material.navigation.NavigationView>(R.id.menu)!!.menu.performIdentifierAction(R.id.info, 0)
        Journey.waitFor("the settings show the device inactive") { (settings.supportFragmentManager.findFragmentById(R.id.content)
            as? androidx.preference.PreferenceFragmentCompat)?.findPreference<androidx.preference.Preference>("device_status")?.summary == "Inactive" }
        Journey.back(settings, login)
        // the administrator activates it: the next login goes through without a second registration
        server.setDeviceStatus(HostApplication.DEVICE_ID, "REGISTERED")
        Journey.logIn(login)
        nextService(login, DownloadCustomizationService::class.java)
    }

    @Test
    fun emptyUserNameIsRefusedBeforeAnyRequest() {
        val login = atCredentials()
        Journey.enterCredentials(login, "", "demo")
        toast("Παρακαλώ συμπληρώστε τον κωδικό και το όνομα χρήστη")
        // The dialog with this tag was never added, and sessions.json either does not exist or
        // lacks the user, so no session was recorded for the empty name.
        assertNull(login.supportFragmentManager.findFragmentByTag(GenericDialog.buildTag(12910)))
        assertFalse(File(server.dataDir(), "sessions.json").let { it.isFile && it.readText().contains("demo") })
    }

    @Test
    fun biometricQuickLoginReusesTheStoredCredentials() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // the device has a fingerprint enrolled
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        // A full sign-in first leaves the stored credentials that the quick login reuses.
        Journey.signIn(server)
        val login = Journey.launch() // the app started again
        Journey.shown(login, "CredentialsFragment")
        assertEquals(android.view.View.VISIBLE, login.findViewById<android.view.View>(R.id.login_biometric)!!.visibility)
        Journey.click(login, R.id.login_biometric)
        Journey.waitFor("the biometric prompt shows") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Journey.moment()
        // no password typed: the stored credentials of the last login open the main screen
        Journey.next(login, MainActivity::class.java)
    }

    @Test
    fun logoLongPressForcesTheCustomizationsDownloadAgain() {
        val login = atCredentials()
        Journey.enterCredentials(login, "demo", "demo")
        Journey.registerDevice(login)
        Journey.runCustomizationDownload(login)
        val menu = File(login.filesDir, "appconfig/anew/AppMenu.act")
        assertTrue(menu.isFile)
        // Deleting the menu file means its return below can only come from a second download.
        menu.delete()

        login.findViewById<android.view.View>(R.id.company_logo)!!.performLongClick()
        Journey.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Journey.logIn(login)
        Journey.runCustomizationDownload(login)
        assertTrue(menu.isFile)
        // No activity was started, so after the forced download the app stays on login.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun downloadedCustomizationShowsOnItsScreen() {
        // The served copy of the menu differs only in one title, so seeing the new title and not
        // the old proves the menu comes from the download rather than the bundled asset.
        val assets = Journey.assetsWith("anew/AppMenu.act") { it.replace("title=\"Customer list\"", "title=\"Customers of the day\"") }
        val main = Journey.signIn(start(assets))
        val adapter = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.drawer_menu)!!.adapter
            as gr.dorbeno.sfa.activities.main.adapters.MainMenuAdapter
        Journey.waitFor("the menu loads") { adapter.currentList.isNotEmpty() }
        // Only Command entries carry the titles compared; other menu items are filtered out.
        val titles = adapter.currentList.filterIsInstance<gr.dorbeno.sfa.activities.main.model.MainMenuItem.Command>().map { it.title }
        assertTrue(titles.toString(), "Customers of the day" in titles && "Customer list" !in titles)
    }

    @Test
    fun serverWithoutConfigsGetsTheDeviceConfigs() {
        // An empty assets directory gives a server with no configs, which makes the app start
        // UploadCustomizationService instead of a download.
        val bare = start(Files.createTempDirectory("no-assets").toFile())
        val login = atCredentials(bare)
        Journey.enterCredentials(login, "demo", "demo")
        Journey.registerDevice(login)
        val intent = nextService(login, UploadCustomizationService::class.java)
        // The recorded service is not run by Robolectric, so it is built and started by hand with
        // flags 0 and start id 1.
        Robolectric.buildService(UploadCustomizationService::class.java, intent).create().startCommand(0, 1)
        val uploaded = File(bare.dataDir(), "customizations/uploaded/anew/AppMenu.act")
        Journey.waitFor("the server has the device configs") { uploaded.isFile }
        // The path is resolved against the working directory; the upload must equal the bundled
        // asset's text exactly.
        assertEquals(File("../src/main/assets/anew/AppMenu.act").readText(), uploaded.readText())
    }

    @Test
    fun newerAppOnTheServerIsDownloadedAndHandedToTheInstaller() {
        // Writes a few bytes where the server looks for app files, so that what reaches the
        // installer can be compared byte for byte.
        val apk = File(server.dataDir(), "app/999999.apk").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(80, 75, 3, 4, 1, 2)) }
        val login = atCredentials()
        Journey.enterCredentials(login, "demo", "demo")
        Journey.registerDevice(login)
        Robolectric.buildService(DownloadVersionService::class.java, nextService(login, DownloadVersionService::class.java)).create().startCommand(0, 1)
        Journey.waitFor("the installer is asked", 60) { shadowOf(login).peekNextStartedActivity()?.action == Intent.ACTION_INSTALL_PACKAGE }
        val install = shadowOf(login).nextStartedActivity
        // The installer's content URI is read back through the ContentResolver; equal bytes show
        // the file arrived unchanged.
        assertEquals(apk.readBytes().toList(), login.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
        // Login finishes once it has handed the package to the installer.
        assertTrue(login.isFinishing)
    }

    @Test
    fun twoFactorUserEntersTheSentCodeAndReachesTheMainScreen() {
        // The third argument marks the demo user as needing a second factor.
        server.setUser("demo", "demo", true)
        val login = atCredentials()
        Journey.enterCredentials(login, "demo", "demo")
        Journey.registerDevice(login)
        // the server refused with TFARequired, the app asked it to send a code (tfasend) and shows the code dialog
        val code = dialog(login, GenericDialog.buildTag(12930))
        assertNotNull(server.lastTfaCode("demo"))
        // The server keeps the last code it sent, and the test types that same code into the
        // dialog.
        code.findViewById<EditText>(R.id.verification_code)!!.setText(server.lastTfaCode("demo"))
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // tfavalidate's token logs in; the new device then gets the customizations and the user logs in again
        Journey.runCustomizationDownload(login)
        Journey.logIn(login)
        Journey.next(login, MainActivity::class.java)
    }
}
