package gr.dorbeno.sfa.activities.scan

import android.Manifest
import android.view.View
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.activities.scan.dialogs.ScanDialog
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** A form's "Scan barcode" opens the scan dialog; the code the scanner reads reaches the form's barcode field. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ScanJourneyTest : JobStart() {

    @Test
    fun aScannedCodeReachesTheFormThatAskedForIt() {
        val main = signedIn()
        val list = ListSteps.open(main, "Items", "Competitor items")
        // the screens build their menus without the platform's own step, so the item is tapped by its action's id
        shadowOf(list).clickMenuItem(list.vm.listCommand.actions!!.first { it.title == "New competitor item" }.id)
        val form = Journey.next(list, DetailsScreen::class.java)
        shadowOf(form.application).grantPermissions(Manifest.permission.CAMERA)
        Journey.waitFor("the form's actions") { form.vm.actions.isNotEmpty() }
        shadowOf(form).clickMenuItem(form.vm.actions.first { it.command == "SCAN_BARCODE" }.id)
        Journey.waitFor("the scan dialog shows") { form.supportFragmentManager.findFragmentByTag("ScanDialog")?.view != null }
        val scan = form.supportFragmentManager.findFragmentByTag("ScanDialog") as ScanDialog
        // the camera is the host's; held on a code past the read interval, the decoder hands its result to the
        // dialog's callback as the library does
        Thread.sleep(ScanDialog.SCAN_INTERVAL + 100)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // the host plays the beep
        scan.barcodeResult(BarcodeResult(Result("5201234567890", null, null, BarcodeFormat.EAN_13), null))
        Journey.waitFor("the code is in the form") { edits(form.window.decorView).contains("5201234567890") }
        Journey.print(form, "DetailsScreen")
    }

    private fun edits(v: View): List<String> = (if (v is EditText) listOf(v.text.toString()) else listOf()) +
        ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } } ?: listOf())
}
