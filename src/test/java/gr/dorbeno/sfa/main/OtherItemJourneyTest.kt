package gr.dorbeno.sfa.main

import android.Manifest
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.scan.dialogs.ScanDialog
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J27: a competitor item opened from its list takes a scanned code, saved in the OtherItems table. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OtherItemJourneyTest : JobStart() {

    @Test
    fun aScannedCodeIsSavedWithTheCompetitorItem() {
        val main = signedIn()
        var list = ListSteps.open(main, "Items", "Competitor items")
        Journey.waitFor("the list's actions are in") { list.vm.listCommand.actions?.any { it.actionName == "NewOtherItem" } == true }
        shadowOf(list).clickMenuItem(list.vm.listCommand.actions!!.first { it.actionName == "NewOtherItem" }.id)
        val details = Journey.next(list, DetailsScreen::class.java)
        Journey.waitFor("the form shows") { ListSteps.edits(details.window.decorView).size >= 2 }
        // the form's fields in order: code, description
        ListSteps.edits(details.window.decorView)[1].setText("Rival Coffee 500g")
        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "SAVE" }.id)
        Journey.waitFor("the item is saved") { details.isFinishing }
        Journey.back(list, main)

        list = ListSteps.open(main, "Items", "Competitor items", "Rival Coffee 500g")
        ListSteps.row(list, "Rival Coffee 500g").performClick()
        val item = Journey.next(list, NewOtherItemActivity::class.java)
        shadowOf(item.application).grantPermissions(Manifest.permission.CAMERA)
        Journey.click(item, R.id.scan_barcode_button)
        val scan = item.supportFragmentManager.findFragmentByTag("ScanDialog") as ScanDialog
        // the camera reads the barcode: the scan dialog reports it to the screen with the payload it was given
        item.onBarcodeScan("5201234567890", scan.requireArguments().getBundle("ScanDialog_DATA"))
        scan.dismiss()
        Journey.idle()
        shadowOf(item).clickMenuItem(R.id.save_other_item)
        Journey.waitFor("the screen closes") { item.isFinishing }
        val code = runBlocking { SFAApplication.dm.loadScalar("select Code from OtherItems where Description = 'Rival Coffee 500g'") }.getOrThrow
        assertEquals("5201234567890", code)
    }
}
