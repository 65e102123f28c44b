/*
 * Drives the settings screen reached from the login screen's cog. Helpers switch pages through the
 * navigation menu, look preferences up by key in the current PreferenceFragmentCompat, and type
 * values into an edit preference's dialog. One test points the port at a second SyncServer, one
 * enters an out-of-range port and finds its logged error, and one reveals the advanced page by
 * tapping the version. The helpers idle or wait before the next step reads views, because pages
 * and dialogs appear asynchronously.
 */
package gr.dorbeno.sfa.activities.settings

import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.navigation.NavigationView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.errors.ErrorsActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sfaserver.SyncServer
import java.io.File
import java.nio.file.Files

/** Settings from the login screen's cog, and the errors that the app logged, listed from the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SettingsJourneyTest : JobStart() {

    @Test
    fun theServerAddressSetInSettingsIsTheOneTheLoginCalls() {
        // A second server on port 0 gets a free port and its own temp directory. The session file
        // found later can therefore only come from a login that used the edited port.
        val other = SyncServer.start(0, Files.createTempDirectory("sfa-other").toFile()).quiet(true)
        try {
            val login = Journey.launch()
            Journey.wizard(login, server)
            val settings = openSettings(login)
            page(settings, R.id.connection)
            edit(settings, settings.getString(R.string.KEY_SERVER_PORT), other.port().toString())
            Journey.enterCredentials(login, "demo", "demo")
            Journey.registerDevice(login)
            Journey.waitFor("the other server has the login's session") {
                // The wait passes once the other server's sessions.json exists and names the demo
                // user.
                File(other.dataDir(), "sessions.json").let { it.isFile && it.readText().contains("demo") }
            }
        } finally {
            // Stopping in finally keeps the extra server from outliving a failed test.
            other.stop()
        }
    }

    @Test
    fun aLoggedErrorShowsInTheErrorsList() {
        val login = Journey.launch()
        Journey.wizard(login, server)
        val settings = openSettings(login)
        page(settings, R.id.connection)
        // the port check refuses the value and logs its error
        edit(settings, settings.getString(R.string.KEY_SERVER_PORT), "70000")
        page(settings, R.id.info)
        // The errors entry is on the info page, so the page switch must come first; on another
        // page findPreference returns null and the !! throws.
        preference(settings, settings.getString(R.string.KEY_ERRORS)).performClick()
        val errors = Journey.next(settings, ErrorsActivity::class.java)
        // The match is only on the start of the Greek message that the port check logs.
        Journey.waitFor("the error is listed") { shown(errors).any { it.contains("Η θύρα πρέπει") } }
        Journey.print(errors, "ErrorsActivity")
    }

    @Test
    fun theAdvancedPageShowsAfterSevenQuickTapsOnTheVersion() {
        val login = Journey.launch()
        Journey.wizard(login, server)
        val settings = openSettings(login)
        val advanced = settings.findViewById<NavigationView>(R.id.menu)!!.menu.findItem(R.id.advanced)
        page(settings, R.id.info)
        // Six taps, each followed by idle so the click handler has run, must leave the advanced
        // item hidden. The seventh tap reveals it.
        repeat(6) { preference(settings, "current_version").performClick(); Journey.idle() }
        assertFalse(advanced.isVisible)
        preference(settings, "current_version").performClick()
        Journey.waitFor("the advanced page is offered") { advanced.isVisible }
        page(settings, R.id.advanced)
        // Looking up the clear-cache key with !! is itself the check: it throws if the advanced
        // page lacks that preference.
        preference(settings, settings.getString(R.string.KEY_CLEAR_CACHE))
    }

    private fun shown(activity: android.app.Activity): List<String> {
        return Journey.texts(Journey.laidOut(activity.window.decorView))
    }

    private fun openSettings(login: android.app.Activity): SettingsActivity {
        Journey.click(login, R.id.login_settings)
        return Journey.next(login, SettingsActivity::class.java)
    }

    private fun page(settings: SettingsActivity, id: Int) {
        // performIdentifierAction fires the menu item as a tap would, here with flags 0.
        settings.findViewById<NavigationView>(R.id.menu)!!.menu.performIdentifierAction(id, 0)
        Journey.waitFor("the settings page shows") {
            val f = settings.supportFragmentManager.findFragmentById(R.id.content) as? PreferenceFragmentCompat
            // A page counts as shown only when the fragment in R.id.content has a view and was
            // built from the XML that xml(id) gives for this id. A fragment still left from the
            // previous page does not pass.
            f?.view != null && f.arguments?.getInt("SettingsFragment_xml") == xml(id)
        }
    }

    /**
     * Maps a navigation id to the preference XML that the settings fragment receives. Any id other
     * than connection or advanced maps to the info page.
     */
    private fun xml(id: Int) = when (id) {
        R.id.connection -> R.xml.settings_connection
        R.id.advanced -> R.xml.settings_advanced
        else -> R.xml.settings_info
    }

    private fun preference(settings: SettingsActivity, key: String): Preference {
        val f = settings.supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat
        // This throws if the key is not on the page currently shown.
        return f.findPreference<Preference>(key)!!
    }

    /** Taps the preference, types the value in its dialog and confirms, as a user does. */
    private fun edit(settings: SettingsActivity, key: String, value: String) {
        preference(settings, key).performClick()
        Journey.idle()
        // The newest DialogFragment is taken as the preference's edit dialog, which the click
        // opened once the looper idled.
        val dialog = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        // The text field is found by the platform's edit id inside the dialog's window.
        dialog.dialog!!.findViewById<EditText>(android.R.id.edit)!!.setText(value)
        (dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling again lets the preference's change handling run before the caller goes on.
        Journey.idle()
    }
}
