package gr.dorbeno.sfa.activities.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.list.ListScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/** J7 (issue 14): the main screen's weather widget and its voice commands. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainWidgetsJourneyTest : JobStart() {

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
