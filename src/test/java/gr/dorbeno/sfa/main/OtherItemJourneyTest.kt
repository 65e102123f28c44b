package gr.dorbeno.sfa.main

import android.Manifest
import android.view.View
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.scan.dialogs.ScanDialog
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.BarcodeItemWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A competitor item takes a scanned barcode; opened again from its list and saved, it keeps it (OtherItems). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OtherItemJourneyTest : JobStart() {

    @Test
    fun aScannedBarcodeIsKeptWhenTheCompetitorItemIsSavedAgain() {
        val main = signedIn()
        var list = ListSteps.open(main, "Items", "Competitor items")
        Journey.waitFor("the list's actions are in") { list.vm.listCommand.actions?.any { it.actionName == "NewOtherItem" } == true }
        shadowOf(list).clickMenuItem(list.vm.listCommand.actions!!.first { it.actionName == "NewOtherItem" }.id)
        var details = Journey.next(list, DetailsScreen::class.java)
        Journey.waitFor("the form shows") { ListSteps.edits(details.window.decorView).size >= 2 }
        // the form's fields in order: code, description
        ListSteps.edits(details.window.decorView)[1].setText("Rival Coffee 500g")
        // the barcode field's scan icon opens the scan dialog
        shadowOf(details.application).grantPermissions(Manifest.permission.CAMERA)
        ListSteps.find(details.window.decorView, BarcodeItemWidget::class.java)!!.findViewById<View>(R.id.detail_item_image)!!.performClick()
        Journey.idle()
        val scan = details.supportFragmentManager.findFragmentByTag("ScanDialog") as ScanDialog
        // the camera reads the barcode: the scan dialog reports it to the screen with the payload it was given
        details.onBarcodeScan("5201234567890", scan.requireArguments().getBundle("ScanDialog_DATA"))
        scan.dismiss()
        Journey.idle()
        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "SAVE" }.id)
        Journey.waitFor("the item is saved") { details.isFinishing }
        Journey.back(list, main)

        // opened again from the list and saved as it is
        list = ListSteps.open(main, "Items", "Competitor items", "Rival Coffee 500g")
        ListSteps.row(list, "Rival Coffee 500g").performClick()
        details = Journey.next(list, DetailsScreen::class.java)
        Journey.waitFor("the form shows the item") { ListSteps.edits(details.window.decorView).map { it.text.toString() }.contains("5201234567890") }
        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "SAVE" }.id)
        Journey.waitFor("the item is saved again") { details.isFinishing }
        val barcode = runBlocking { SFAApplication.dm.loadScalar("select Barcode from OtherItems where Description = 'Rival Coffee 500g'") }.getOrThrow
        assertEquals("5201234567890", barcode)
    }
}
