package gr.dorbeno.sfa.activities

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.CalendarActivity
import gr.dorbeno.sfa.activities.errors.ErrorsActivity
import gr.dorbeno.sfa.activities.pdf_catalogue.PDFCatalogueActivity
import gr.dorbeno.sfa.activities.pos.POSActivity
import gr.dorbeno.sfa.activities.pos.model.POSState
import gr.dorbeno.sfa.activities.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The screens that the main screen opens itself (its options menu, its view model's commands, its intent builders) and the payment and
 * catalogue screens a document opens with the app's own intent builders: each opens with its layout and shows its
 * view model's first state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainScreenScreensTest : JobStart() {

    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))

    private fun <T : FragmentActivity> opened(activity: T, layoutView: Int): T {
        assertNotNull(activity.javaClass.simpleName + " has its layout", activity.findViewById<View>(layoutView))
        assertFalse(activity.javaClass.simpleName + " stays open", activity.isFinishing)
        Journey.print(activity, activity.javaClass.simpleName)
        return activity
    }

    @Test
    fun mainScreenOpensItsScreens() {
        val main = Journey.signIn(server)

        // calendar (its own intent builder, as the main view model's command builds it): today's week first
        val calendar = opened(Robolectric.buildActivity(CalendarActivity::class.java, CalendarActivity.getIntent(main)).setup().get(), R.id.calendar_content)
        Journey.waitFor("the week view shows") { calendar.supportFragmentManager.findFragmentByTag("CalendarWeekFragment")?.isVisible == true }
        assertEquals(2, calendar.findViewById<TabLayout>(R.id.calendar_tabs)!!.selectedTabPosition)

        // settings: the settings menu once the view model has loaded them
        Journey.option(main, R.id.action_settings, "the settings start") {
            shadowOf(main).peekNextStartedActivity()?.component?.className == SettingsActivity::class.java.name
        }
        val settings = opened(Journey.next(main, SettingsActivity::class.java), R.id.menu)
        Journey.waitFor("the settings are loaded") { settings.vm.initialize.value == true && settings.vm.loading.value != true }

        // errors: the list of the logged errors
        main.vm.showErrorScreen()
        val errors = opened(Journey.next(main, ErrorsActivity::class.java), R.id.errors_content)
        Journey.waitFor("the error list shows") { errors.supportFragmentManager.findFragmentByTag("ErrorListFragment")?.view != null }
    }

    @Test
    fun documentScreensOpenFromTheirIntents() {
        val main = Journey.signIn(server)

        // payment through EFT/POS: the device has no POS app, the screen says so and offers exit
        val pos = opened(Robolectric.buildActivity(POSActivity::class.java, POSActivity.payment(main, "doc-1", 100, 24, 124)).setup().get(), R.id.message)
        // the view model waits a moment before it asks for the POS apps: the user waits too
        Journey.waitFor("the payment is prepared") { later(); pos.vm.state.value == POSState.NoPOSApp }
        assertEquals(POSState.NoPOSApp.message, pos.findViewById<android.widget.TextView>(R.id.message)!!.text.toString())
        assertTrue(pos.findViewById<View>(R.id.exit)!!.isShown)

        // a bad payment intent is refused
        val bad = opened(Robolectric.buildActivity(POSActivity::class.java, POSActivity.payment(main, "doc-1", 100, 24, 0)).setup().get(), R.id.message)
        Journey.waitFor("the payment is refused") { bad.vm.state.value is POSState.InvalidIntent }

        // PDF catalogue: an empty cart, nothing loading
        val pdf = opened(Robolectric.buildActivity(PDFCatalogueActivity::class.java, PDFCatalogueActivity.getIntent(main, mapOf("CustomerId" to "1"))).setup().get(), R.id.cart)
        Journey.idle()
        assertTrue(pdf.vm.cart.value.isNullOrEmpty())
        assertFalse(pdf.vm.loading.value == true)
    }
}
