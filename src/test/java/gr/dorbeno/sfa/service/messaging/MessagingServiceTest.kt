/*
 * Starts a local SyncServer on a new temporary directory before each test and stops it after. Each
 * test signs the app in against that server, then feeds FCM receive intents straight into
 * MessagingService.handleIntent. The first test reads the stored message back from the local
 * database and inspects the posted notification. The second checks how control payloads change
 * AppPreferences and, with test mode on, how a pushed file path starts UpdateCustomizationService,
 * which the test runs by hand before comparing the rewritten file.
 */
package gr.dorbeno.sfa.service.messaging

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.service.customization.update.UpdateCustomizationService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sfaserver.SyncServer
import java.io.File
import java.nio.file.Files
import java.util.UUID

/** Pushes delivered to the app's MessagingService as Firebase delivers them, after the user has logged in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MessagingServiceTest {

    private lateinit var server: SyncServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Files.createTempDirectory gives each test its own empty directory, so files the server
        // writes in one test are not there in the next.
        server = SyncServer.start(0, Files.createTempDirectory("sfa-server").toFile()).quiet(true)
    }

    @After
    fun stopServer() = server.stop()

    /** An FCM data message (with its notification part when [title] is given), as the Firebase library hands it over. */
    private fun push(body: String, title: String? = null) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", UUID.randomUUID().toString())
            .putExtra("from", "1234567890")
            .putExtra("google.sent_time", System.currentTimeMillis())
        // A non-null title, even an empty one, sends the body through the notification keys with
        // the "gcm.n.e" flag; only a null title sends it as a plain "body" extra.
        if (title != null) intent.putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body)
        else intent.putExtra("body", body)
        // A new service is built and created for every push, so nothing held in one service
        // instance reaches the next push.
        Robolectric.buildService(MessagingService::class.java).create().get().handleIntent(intent)
        Journey.idle()
    }

    @Test
    fun messagePushAddsAMessageRowAndANotificationThatOpensTheMessages() {
        Journey.signIn(server)
        push("{\"message\":\"Νέο απόθεμα στην αποθήκη\"}", "Ανακοίνωση")

        // The push's JSON "message" value is expected in Body and the notification title in Title,
        // in a single row.
        val rows = runBlocking { SFAApplication.dm.loadQuery("select Title, Body from IncomingMessages").getOrThrow }
        assertEquals(listOf(mapOf("Title" to "Ανακοίνωση", "Body" to "Νέο απόθεμα στην αποθήκη")), rows)
        // single() also fails the test unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Ανακοίνωση", shadowOf(notification).contentTitle)
        // savedIntent is the intent the PendingIntent wraps, so its component names the screen a
        // tap on the notification opens.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ListScreen::class.java.name, opened.component?.className)
    }

    @Test
    fun controlPushesClearCredentialsMarkTheCustomizationsAndUpdateAFileInTestMode() {
        Journey.signIn(server)
        val prefs = AppPreferences(app)
        // The empty title still routes these control payloads through the notification keys, as
        // push checks only for null.
        push("{\"new_version\":\"1\",\"version\":1462}", "")
        assertEquals("demo", prefs.lastUser)
        push("{\"new_version\":\"1\",\"version\":1463}", "")
        assertEquals("", prefs.lastUser)
        assertEquals("", prefs.lastPassword)

        // Sign-in leaves hasCheckedCustomizations true, so the false after the next push can only
        // come from the new_customizations payload.
        assertTrue(prefs.hasCheckedCustomizations)
        push("{\"new_customizations\":\"1\"}", "")
        assertFalse(prefs.hasCheckedCustomizations)

        // test mode (the hidden settings page's switch): the pushed file is fetched and replaces the local one
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KEY_TEST_MODE), true).commit()
        val file = File(app.filesDir, prefs.configFileDirectory + "/anew/AppMenu.act")
        // Deleting the file first, and asserting the delete succeeded, means the later check
        // passes only if the update writes it again.
        assertTrue(file.delete())
        push("{\"new_customization\":\"1\",\"file\":\"anew/AppMenu.act\"}", "")
        // Robolectric records started services without running them, so the test builds the
        // service from the recorded intent and delivers its start command itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(UpdateCustomizationService::class.java.name, started.component?.className)
        Robolectric.buildService(UpdateCustomizationService::class.java, started).create().startCommand(0, 1)
        Journey.waitFor("the pushed file is in place") { file.isFile && file.length() > 0 }
        // The expected content is the module's bundled asset, read by a path relative to the
        // test's working directory.
        assertEquals(File("../src/main/assets/anew/AppMenu.act").readText(), file.readText())
    }
}
