/*
 * Starts a SyncServer on port 0 over a fresh temporary directory for each test instance, and stops
 * it after each test. Each test signs in through Journey against that server, then takes the app's
 * LoginRepository. It checks that a wrong password yields an error with a non-blank message, and
 * the right one yields TFANotRequired.
 */
package gr.dorbeno.sfa.data.api

import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.data.repos.LoginRepository
import gr.dorbeno.sfa.data.repos.entities.TFALogin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sfaserver.SyncServer
import java.nio.file.Files

/** The app's own client (AppClient/AppService through the repositories) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AppClientTest {

    private val server = SyncServer.start(0, Files.createTempDirectory("sfa-server").toFile()).quiet(true)

    @After
    fun stop() = server.stop()

    @Suppress("UNCHECKED_CAST")
    private fun <T : AppRepository> repo(tag: String): T = SFAApplication.VMFactory.javaClass
        .getDeclaredMethod("buildRepo", String::class.java).apply { isAccessible = true }.invoke(SFAApplication.VMFactory, tag) as T

    @Test
    fun loginAnswersTheGoodPasswordAndRefusesTheWrongOne() {
        // Runs before the repository is built.
        Journey.signIn(server)
        val login = repo<LoginRepository>("LoginRepository")
        val wrong = runBlocking { login.login("demo", "wrong", null) }
        assertTrue(wrong.hasError)
        // The message is also passed as the assertion text, so a blank one shows in the failure.
        assertTrue(wrong.error?.message.orEmpty(), wrong.error?.message.orEmpty().isNotBlank())
        assertEquals(TFALogin.TFANotRequired, runBlocking { login.login("demo", "demo", null) }.getOrThrow)
    }
}
