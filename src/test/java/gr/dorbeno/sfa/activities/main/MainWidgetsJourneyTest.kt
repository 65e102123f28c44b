package gr.dorbeno.sfa.activities.main

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.fragments.MainFragment
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.document.DocumentSteps
import gr.dorbeno.sfa.screens.list.ListScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The main screen's body, its weather widget and its voice commands. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainWidgetsJourneyTest : JobStart() {

    /**
     * On a phone's screen the main screen's body under the toolbar has its height, and the day's appointments
     * show in it with the side widgets: the next day holds the seeded visit.
     */
    @Test
    fun bodyShowsTheDaysAppointmentsOnAPhonesScreen() {
        val main = signedIn()
        val body = main.findViewById<View>(R.id.content)!!
        val fragment = main.supportFragmentManager.findFragmentByTag(MainFragment.TAG)!!.requireView()
        fun visit() = DocumentSteps.views(Journey.laidOut(main.window.decorView)).firstOrNull { it is TextView && it.text.toString() == "Visit Kafeteria Athina" }
        Journey.waitFor("the main screen is done loading") { main.findViewById<View>(R.id.loading)!!.visibility != View.VISIBLE }
        Journey.click(main, R.id.appointment_next)
        Journey.waitFor("the next day shows its visit") { (visit()?.height ?: 0) > 0 }
        assertTrue(body.height > 0 && fragment.height == body.height && main.findViewById<View>(R.id.widgets)!!.height > 0)
        assertTrue(Rect().let { visit()!!.getGlobalVisibleRect(it) && it.height() > 0 })
    }

    /** Without the location permission the weather widget says so; a tap asks for it, and once granted the widget looks for the location. */
    @Test
    fun weatherWidgetAsksForTheLocationPermission() {
        val main = signedIn()
        val asks = Localization.translate("Απαραίτητη χρήση τοποθεσίας. Πατήστε για να δώσετε δικαιώματα χρήσης τοποθεσίας")
        val widgets = main.findViewById<RecyclerView>(R.id.widgets)!!
        fun weather() = Journey.laidOut(widgets).let { (0 until widgets.childCount).map { widgets.getChildAt(it) } }
            .firstOrNull { Journey.texts(it).contains(asks) }
        Journey.waitFor("the weather widget asks for the location") { weather() != null }
        weather()!!.performClick()
        Journey.waitFor("the location permission is asked") {
            shadowOf(main).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == true
        }
        // the user grants it: the widget looks for the location, and this device has none
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(main).lastRequestedPermission!!.let { main.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        val none = Localization.translate("Δεν υπάρχει διαθέσιμη γεωγραφική τοποθεσία")
        Journey.waitFor("the weather widget has no location") { Journey.texts(Journey.laidOut(widgets)).contains(none) }
    }

    /** The mic listens; the phrases the recognizer returns open the menu item whose voice phrase they hold (the longest one). */
    @Test
    fun spokenPhraseOpensItsMenuItem() {
        val main = signedIn()
        main.findViewById<View>(R.id.mic)!!.performClick()
        fun recognizer() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { Shadow.extract<ShadowSpeechRecognizer>(it) }
        Journey.waitFor("the recognizer listens") { recognizer()?.lastRecognizerIntent != null }
        recognizer()!!.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("show the competitor items", "show the competitor item"))
        })
        // the competitor items, not the items that the phrase also holds
        val list = Journey.next(main, ListScreen::class.java)
        Journey.waitFor("the competitor items show") { Journey.texts(list.window.decorView).contains("Competitor items") }
    }
}
