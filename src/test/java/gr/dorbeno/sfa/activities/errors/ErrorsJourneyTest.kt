/*
 * Reports an exception, finds it in the error list reached through the login screen's settings,
 * opens it and shares it. Each screen fills in asynchronously, so every step waits on a condition
 * through Journey.waitFor before it touches views. The exception's message is the thread that
 * links all the steps: it is searched for in the list and in the detail, and it must lead the
 * shared text.
 */
package gr.dorbeno.sfa.activities.errors

import android.content.Intent
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.navigation.NavigationView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.settings.SettingsActivity
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An error the app reported, opened from the settings' error list, shown in full and shared as text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ErrorsJourneyTest : JobStart() {

    @Test
    fun aReportedErrorOpensFromTheListAndIsSharedAsText() {
        val login = Journey.launch()
        Journey.wizard(login, server)
        // The error is reported before the settings open, so the list built later already holds
        // it.
        ErrorReporter.reportError(IllegalStateException("Printer out of paper"), silent = true)
        Journey.click(login, R.id.login_settings)
        val settings = Journey.next(login, SettingsActivity::class.java)
        settings.findViewById<NavigationView>(R.id.menu)!!.menu.performIdentifierAction(R.id.info, 0)
        // The info fragment's view exists only after the menu action has been processed, and
        // findPreference below needs it; waiting on the view rather than the fragment avoids a
        // null preference.
        Journey.waitFor("the info page shows") { (settings.supportFragmentManager.findFragmentById(R.id.content) as? PreferenceFragmentCompat)?.view != null }
        (settings.supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat)
            .findPreference<Preference>(settings.getString(R.string.KEY_ERRORS))!!.performClick()
        val errors = Journey.next(settings, ErrorsActivity::class.java)
        // `contains` on the list of texts needs one view whose whole text equals the message, not
        // just a substring.
        Journey.waitFor("the error is listed") { Journey.texts(Journey.laidOut(errors.window.decorView)).contains("Printer out of paper") }
        // Only attached children are scanned, so the row must already be laid out; `first` throws
        // if no child shows the message.
        ListSteps.find(errors.window.decorView, androidx.recyclerview.widget.RecyclerView::class.java)!!.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { Journey.texts(it).contains("Printer out of paper") }.performClick()
        }
        Journey.waitFor("the error's stack trace shows") {
            // Substring match here: the detail must show a text holding both the exception class
            // and this test class, which is in the trace because the exception was built in this
            // method.
            Journey.texts(Journey.laidOut(errors.window.decorView)).any { it.contains("IllegalStateException") && it.contains("ErrorsJourneyTest") }
        }
        shadowOf(errors).clickMenuItem(R.id.action_send_exception)
        Journey.waitFor("the error is shared") { shadowOf(errors).peekNextStartedActivity() != null }
        // Sharing may arrive wrapped in ACTION_CHOOSER; unwrapping EXTRA_INTENT lets the check
        // below pass either way.
        val sent = shadowOf(errors).nextStartedActivity.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else it }
        // Only the start of the shared text is checked, so anything after the message is free to
        // vary.
        assertTrue(sent.action == Intent.ACTION_SEND && sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Printer out of paper"))
    }
}
