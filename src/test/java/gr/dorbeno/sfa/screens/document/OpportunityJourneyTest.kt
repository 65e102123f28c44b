package gr.dorbeno.sfa.screens.document

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.document.fragments.DocumentListFragment
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.TextItemWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** J11: a new sales opportunity from the main menu. */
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
        // Add product: a free line, its description typed in its text dialog
        action(doc, "Add product")
        val lines = views(doc.supportFragmentManager.fragments.first { it is DocumentListFragment }.requireView()).filterIsInstance<RecyclerView>().first()
        Journey.waitFor("the product line shows") { Journey.laidOut(lines); lines.childCount == 1 }
        val label = views(lines.getChildAt(0)).filterIsInstance<TextView>().first()
        val now = SystemClock.uptimeMillis()
        label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Journey.waitFor("the text dialog shows") { (doc.supportFragmentManager.findFragmentByTag("textPicker") as? DialogFragment)?.dialog?.isShowing == true }
        val text = (doc.supportFragmentManager.findFragmentByTag("textPicker") as DialogFragment).dialog as AlertDialog
        ListSteps.edits(text.window!!.decorView).first().setText("Espresso machine")
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Journey.idle()
        action(doc, "Save")
        Journey.waitFor("the opportunity is saved with its product") { rows("select ItemDescription d from SalesItems").map { it["d"].toString() } == listOf("Espresso machine") }
        assertEquals(listOf(mapOf("t" to type, "a" to "5fc10000-0000-4000-8000-000000000221", "s" to "1", "w" to "60", "r" to "-1")),
            rows("select ActivityTypeId t, AccountId a, StatusClassId s, WinPossibility w, RecordStatus r from Activities where Subject = 'Espresso bar fit-out'").map { r -> r.mapValues { it.value.toString() } })
    }

    private fun rows(sql: String) = runBlocking { SFAApplication.dm.loadQuery(sql) }.getOrThrow

    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /** Types [text] into the form's text field [name]. */
    private fun type(screen: Activity, name: String, text: String) {
        ListSteps.edits(views(screen.window.decorView).filterIsInstance<TextItemWidget>().first { it.definition?.name == name }).first().setText(text)
        Journey.idle()
    }

    /** The options menu's action [title]. */
    private fun action(doc: DocumentScreen, title: String) {
        Journey.waitFor("the document is done loading") { doc.vm.loading.value != true }
        shadowOf(doc).clickMenuItem(doc.vm.document.actions.first { it.title == title }.id)
        Journey.idle()
    }

    /** Taps the combo field [name] and picks [text] in its search dialog, as a user does. */
    private fun choose(screen: Activity, name: String, text: String) {
        var combo: ComboItemWidget? = null
        Journey.waitFor("the field $name shows") {
            combo = views(screen.window.decorView).filterIsInstance<ComboItemWidget>().firstOrNull { it.definition?.name == name }
            combo != null && combo!!.mSpinner.adapter?.count ?: 0 > 1
        }
        val now = SystemClock.uptimeMillis()
        combo!!.mSpinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Journey.idle()
        val list = views((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).filterIsInstance<ListView>().first()
        Journey.laidOut(list)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        Journey.waitFor("$name is $text") { Journey.laidOut(screen.window.decorView); combo!!.value?.toString()?.isNotEmpty() == true }
    }
}
