package gr.dorbeno.sfa.screens.document

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.document.DocumentSteps.choose
import gr.dorbeno.sfa.screens.document.DocumentSteps.enter
import gr.dorbeno.sfa.screens.document.DocumentSteps.rows
import gr.dorbeno.sfa.screens.document.DocumentSteps.views
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.screens.shelfplanning.PlanFromShelvesActivity
import gr.dorbeno.sfa.screens.shelfplanning.ShelfItemView
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.TextItemWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A shelf check (merchandising document) from the main menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MerchandisingJourneyTest : JobStart() {

    @Test
    fun aShelfCheckWithAQuantityAndAShelfShortfallIsSavedWithTheirLines() {
        val main = signedIn()
        // the licence's merchandising flag, beside the sales module signedIn sets (the server grants none)
        runBlocking { SFAApplication.dm.execute("update Configs set merch = ?", arrayOf(1)).getOrThrow }
        Journey.menu(main, "Merchandising", "New shelf check")
        val doc = Journey.next(main, DocumentScreen::class.java)
        choose(doc, "AccountId", "Kafeteria Athina")
        ListSteps.edits(views(doc.window.decorView).filterIsInstance<TextItemWidget>().first { it.definition?.name == "Subject" }).first().setText("Shelf check Athina")
        // Add items: the pick list's Sugar 1kg, back to the document with it
        Journey.waitFor("the document is done loading") { doc.vm.loading.value != true }
        shadowOf(doc).clickMenuItem(doc.vm.document.actions.first { it.title == "Add items" }.id)
        val pick = Journey.next(doc, ListScreen::class.java)
        Journey.waitFor("the pick list shows the items") { Journey.texts(Journey.laidOut(pick.window.decorView)).contains("Sugar 1kg") }
        ListSteps.row(pick, "Sugar 1kg").performClick()
        pick.onBackPressed()
        Journey.idle()
        shadowOf(doc).receiveResult(pick.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        Journey.back(pick, doc)
        // the line's shelf quantity (its first number, then the facings): a tap opens its number dialog, 12
        enter(doc, "Sugar 1kg", "12")
        // the document's shelf planning: the shelves of the first category
        DocumentSteps.action(doc, "Plan from shelves")
        val shelves = Journey.next(doc, PlanFromShelvesActivity::class.java)
        // a tap on its box: 12 of its 20 on the shelf, OK, back to the check with the shortfall
        views(shelves.window.decorView).filterIsInstance<ShelfItemView>().first { Journey.texts(it).contains("SOFT BARS ΦΡΑΟΥΛΑ") }.performClick()
        Journey.idle()
        val box = ShadowDialog.getLatestDialog() as AlertDialog
        box.findViewById<EditText>(R.id.existing_quantity_num)!!.setText("12")
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Journey.idle()
        shelves.onBackPressed()
        Journey.idle()
        shadowOf(doc).receiveResult(shelves.intent, shadowOf(shelves).resultCode, shadowOf(shelves).resultIntent)
        Journey.back(shelves, doc)
        val lines = DocumentSteps.lines(doc)
        Journey.waitFor("the check shows the shortfall's line") { Journey.laidOut(lines); (0 until lines.childCount).any { Journey.texts(lines.getChildAt(it)).containsAll(listOf("SOFT BARS ΦΡΑΟΥΛΑ", "8.0")) } }
        // Save, and in its question save without completing the task
        shadowOf(doc).clickMenuItem(doc.vm.document.actions.first { it.title == "Save" }.id)
        fun buttons() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { views(it.window!!.decorView) }.filterIsInstance<Button>()
        Journey.waitFor("the save question shows") { buttons().any { it.text.toString() == "ΑΠΟΘΗΚΕΥΣΗ" } }
        buttons().first { it.text.toString() == "ΑΠΟΘΗΚΕΥΣΗ" }.performClick()
        // (adding the item saved the check once already, its quantity 0 then)
        Journey.waitFor("the shelf check is saved with its quantities") { rows("select Quantity q from ActivityMeasurements order by LineNumber").map { it["q"].toString() } == listOf("12", "8") }
        val customer = "5fc10000-0000-4000-8000-000000000221"
        assertEquals(listOf(mapOf("a" to customer, "r" to "-1")), rows("select AccountId a, RecordStatus r from Activities where Subject = 'Shelf check Athina'").map { r -> r.mapValues { it.value.toString() } })
        assertEquals(listOf(mapOf("c" to "IT002", "q" to "12", "n" to "1"), mapOf("c" to "001V010", "q" to "8", "n" to "2")),
            rows("select i.Code c, m.Quantity q, m.LineNumber n from ActivityMeasurements m join Items i on i.ItemId = m.ItemId join Activities a on a.ActivityId = m.ActivityId and a.Subject = 'Shelf check Athina' order by m.LineNumber").map { r -> r.mapValues { it.value.toString() } })
    }
}
