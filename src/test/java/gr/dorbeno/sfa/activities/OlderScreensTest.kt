/*
 * Builds each older screen with Robolectric from an intent like the one its caller builds, after
 * Journey has signed in as demo against the test server. The shared open helper sets the screen
 * up, runs the main looper, checks that the given layout view exists and that the screen is not
 * finishing, then prints the texts it shows. The error screens come last, and the order matters
 * there: an error is reported before the list is opened, and a tap on a row starts the details
 * screen, which Journey.next builds.
 */
package gr.dorbeno.sfa.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.main.CallLogScreen
import gr.dorbeno.sfa.main.NewOtherItemActivity
import gr.dorbeno.sfa.main.ScanActivity
import gr.dorbeno.sfa.screens.exceptions.ExceptionActivity
import gr.dorbeno.sfa.screens.exceptions.ExceptionsScreen
import gr.dorbeno.sfa.screens.shelfplanning.PlanFromShelvesActivity
import gr.dorbeno.sfa.sync.ui.entitiesscreen.EntitiesScreen
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The older screens (main.*, screens.*, sync.ui), each from the intent its caller builds: it opens with its layout
 * and shows its first content.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OlderScreensTest : JobStart() {

    private fun <T : Activity> open(intent: Intent, cls: Class<T>, layoutView: Int): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Runs the work that setup posted to the main looper, whose clock stands still, so the
        // checks and the printed texts see the screen's first content.
        Journey.idle()
        assertNotNull("${cls.simpleName} has its layout", activity.findViewById<View>(layoutView))
        assertFalse("${cls.simpleName} stays open", activity.isFinishing)
        Journey.print(activity, cls.simpleName)
        return activity
    }

    @Test
    fun olderScreensOpenFromTheirCallersIntents() {
        val main = Journey.signIn(server)

        open(Intent(main, ScanActivity::class.java), ScanActivity::class.java, R.id.scan_camera_surface)
        open(Intent(main, CallLogScreen::class.java), CallLogScreen::class.java, R.id.call_log_recycler_view)
        // The cast picks putExtra's String overload, because a bare null would be ambiguous. The
        // screen gets the extra with no id.
        open(Intent(main, NewOtherItemActivity::class.java).putExtra("otherItemId", null as String?), NewOtherItemActivity::class.java, R.id.codeEditText)
        open(Intent(main, PlanFromShelvesActivity::class.java).putExtra("PARAM_SELECTION_JOB_ID", 1).putExtra("category", "category1"),
            PlanFromShelvesActivity::class.java, R.id.selves_relative_layout)

        // pending uploads, as the older main screen's view model starts it
        val entities = open(Intent(main, EntitiesScreen::class.java).putExtra(EntitiesScreen.PARAM_TYPE, EntitiesScreen.TYPE_PENDING_UPLOADS),
            EntitiesScreen::class.java, R.id.entities_screen_recycler)
        assertNotNull(entities.findViewById<RecyclerView>(R.id.entities_screen_recycler)!!.adapter)

        // the logged errors: a reported error is listed, and its row opens the error's details
        ErrorReporter.reportError(IllegalStateException("Stand-in failure 42"), silent = true)
        Journey.idle()
        val errors = open(Intent(main, ExceptionsScreen::class.java), ExceptionsScreen::class.java, R.id.exceptions_screen_recycler)
        val list = errors.findViewById<RecyclerView>(R.id.exceptions_screen_recycler)!!
        // A measure spec of 0 is UNSPECIFIED. The layout gives the recycler view 1000 by 2000
        // pixels so that it creates its rows; without this, getChildAt(0) finds no row.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // A click on the first row starts ExceptionActivity from the errors screen. Journey.next
        // waits for that start and then builds the activity.
        list.getChildAt(0).performClick()
        val details = Journey.next(errors, ExceptionActivity::class.java)
        assertEquals("Stand-in failure 42", details.findViewById<TextView>(R.id.exception_activity_message)!!.text.toString())
    }
}
