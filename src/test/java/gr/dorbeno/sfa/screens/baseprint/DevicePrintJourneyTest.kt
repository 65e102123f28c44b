package gr.dorbeno.sfa.screens.baseprint

import android.bluetooth.BluetoothAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.common.service.Printed
import com.common.service.StandInDevice
import com.google.android.material.navigation.NavigationView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.pdfsignature.PdfRendererStandIn
import gr.dorbeno.sfa.activities.settings.SettingsActivity
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** An order's official PDF printed on the device's own printer (Telpo M8, chosen in the settings) as page images. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
class DevicePrintJourneyTest : JobStart() {

    @Test
    fun anOrderPrintedOnTheDevicePrinterGivesItThePageImages() {
        // The document is served with the customer's ids, so the sync brings it into that
        // customer's Orders list.
        serverRows("Documents", listOf("""{"DocumentId":"${id(941)}","DocumentTypeId":"${id(701)}","DocumentCode":"A-0041","DocumentNumber":41,""" +
            """"DocumentDate":"2026-12-11T10:00:00","CompanyId":"${id(2)}","CompanySiteId":"${id(11)}","WarehouseId":"${id(21)}",""" +
            """"CustomerId":"${id(201)}","CustomerSiteId":"${id(211)}","TotalValue":29.36,"IsDraft":0,"RecordStatus":7}"""))
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The device's name together with its address forms the entry label that the printer
        // setting offers below.
        val m8 = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("M8") }
        shadowOf(adapter).setBondedDevices(setOf(m8))
        StandInDevice.clearPrinted()
        val main = signedIn()

        // Opens settings from the options menu and waits until the next started activity is the
        // settings screen.
        Journey.option(main, R.id.action_settings, "the settings start") {
            shadowOf(main).peekNextStartedActivity()?.component?.className == SettingsActivity::class.java.name
        }
        val settings = Journey.next(main, SettingsActivity::class.java)
        // The printer page is opened only once the settings model has initialised and stopped
        // loading.
        Journey.waitFor("the settings are loaded") { settings.vm.initialize.value == true && settings.vm.loading.value != true }
        settings.findViewById<NavigationView>(R.id.menu)!!.menu.performIdentifierAction(R.id.printer, 0)
        // The page is recognised by the preference XML passed in the fragment's arguments.
        Journey.waitFor("the printer page shows") {
            (settings.supportFragmentManager.findFragmentById(R.id.content) as? PreferenceFragmentCompat)?.arguments?.getInt("SettingsFragment_xml") == R.xml.settings_printer
        }
        choose(settings, R.string.KEY_PRINTER_TYPE, "TelpoM8")
        choose(settings, R.string.KEY_PRINTER, "M8(00:11:22:33:44:55)")
        Journey.back(settings, main)

        val list = ListSteps.open(main, "Sales", "Orders", "Kafeteria Athina")
        ListSteps.row(list, "Kafeteria Athina").performClick()
        val doc = Journey.next(list, DocumentScreen::class.java)
        Journey.waitFor("the order shows its customer") {
            // Waits for the loaded order's customer name and address, so the print action acts on
            // a filled document.
            doc.vm.loading.value != true && Journey.texts(Journey.laidOut(doc.window.decorView)).containsAll(listOf("Kafeteria Athina", "Ermou 10, Athens"))
        }
        shadowOf(doc).clickMenuItem(doc.vm.document.actions.first { it.title == "Print on device" }.id)
        // On a timeout, the failure message also carries the latest toast, where the print shows
        // its errors.
        try { Journey.waitFor("the printer got the pages") { StandInDevice.printed().any { it.kind == Printed.Kind.IMAGE } } }
        catch (e: AssertionError) { throw AssertionError("${e.message}: ${ShadowToast.getTextOfLatestToast()}") }
        // 48 mm at 203 dpi: 384 dots
        assertEquals(listOf(384), StandInDevice.printed().filter { it.kind == Printed.Kind.IMAGE }.map { it.width })
    }

    /** Taps the list setting [key] and picks [entry] in its dialog, as a user does. */
    private fun choose(settings: SettingsActivity, key: Int, entry: String) {
        // The fragment in the content container holds the page's preferences.
        val f = settings.supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat
        f.findPreference<ListPreference>(settings.getString(key))!!.performClick()
        Journey.idle()
        // The list preference's dialog is the most recently added DialogFragment.
        val list = (settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog).listView
        // Lays out the list so that its rows exist as child views for getChildAt.
        Journey.laidOut(list)
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == entry }
        // The row is clicked with its view, position and adapter id, as a tap would do.
        list.performItemClick(list.getChildAt(i), i, list.adapter.getItemId(i))
        Journey.idle()
    }
}
