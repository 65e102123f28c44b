package gr.dorbeno.sfa.screens.document

import android.app.Activity
import android.widget.TextView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.screens.document.DocumentSteps.action
import gr.dorbeno.sfa.screens.document.DocumentSteps.choose
import gr.dorbeno.sfa.screens.document.DocumentSteps.enter
import gr.dorbeno.sfa.screens.document.DocumentSteps.lines
import gr.dorbeno.sfa.screens.document.DocumentSteps.rows
import gr.dorbeno.sfa.screens.document.DocumentSteps.views
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.TextItemWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A new sales opportunity from the main menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OpportunityJourneyTest : JobStart() {

    @Test
    fun aNewOpportunityIsSavedWithItsFieldsAndProduct() {
        val type = "5fc10000-0000-4000-8000-000000000305"
        serverRows("ActivityTypes", listOf("""{"ActivityTypeId":"$type","Code":"OPP","Description":"Sales opportunity","ActivityKindId":2}"""))
        val main = signedIn()
        Journey.menu(main, "Opportunities", "New opportunity")
        val doc = Journey.next(main, DocumentScreen::class.java)
        choose(doc, "AccountId", "Kafeteria Athina")
        type(doc, "Subject", "Espresso bar fit-out")
        type(doc, "WinPossibility", "60")
        // Add product: a free line, its description typed in its text dialog (once the lines tab has built its list in
        // the background, the required fields are in, since the screen blocks actions until then, and the form holds the
        // chosen account's customer site, which the line's pricing reads)
        Journey.waitFor("the lines are ready and the form filled") {
            doc.vm.manager.adapter != null && doc.vm.manager.checkRequiredFields() == null && doc.vm.manager.gatherData().getString("CustomerSiteId") != null
        }
        val warnings = ShadowToast.shownToastCount()
        action(doc, "Add product")
        // the line is priced without a warning (its calculation needs the screen's update-items configuration)
        Journey.waitFor("the product line shows") {
            assertEquals(ShadowToast.getTextOfLatestToast(), warnings, ShadowToast.shownToastCount())
            Journey.laidOut(lines(doc)); lines(doc).childCount == 1
        }
        val lines = lines(doc)
        enter(doc, views(lines.getChildAt(0)).filterIsInstance<TextView>().first(), "textPicker", "Espresso machine")
        action(doc, "Save")
        Journey.waitFor("the opportunity is saved with its product") { rows("select ItemDescription d from SalesItems").map { it["d"].toString() } == listOf("Espresso machine") }
        assertEquals(listOf(mapOf("t" to type, "a" to "5fc10000-0000-4000-8000-000000000221", "s" to "1", "w" to "60", "r" to "-1")),
            rows("select ActivityTypeId t, AccountId a, StatusClassId s, WinPossibility w, RecordStatus r from Activities where Subject = 'Espresso bar fit-out'").map { r -> r.mapValues { it.value.toString() } })
    }

    /** Types [text] into the form's text field [name]. */
    private fun type(screen: Activity, name: String, text: String) {
        ListSteps.edits(views(screen.window.decorView).filterIsInstance<TextItemWidget>().first { it.definition?.name == name }).first().setText(text)
        Journey.idle()
    }
}
