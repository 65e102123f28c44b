package gr.dorbeno.sfa.screens.document

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationService
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J11, J13: orders, collections and their cancellation from the main menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OrderJourneyTest : JobStart() {

    @Test
    fun anOrderWithoutLinesIsRefusedWithTheDocumentsMessage() {
        val doc = newOrder()
        action(doc, "Save")
        answer(doc, "Save")
        Journey.waitFor("the document's message shows") { shown(doc).any { it.contains("Δεν υπάρχουν γραμμές στο παραστατικό") } }
        assertEquals(listOf<Any>(), rows("select DocumentId from Documents"))
    }

    @Test
    fun anOrderOfTwoPickedItemsIsSavedWithItsLinesAndTotalWithVat() {
        val doc = newOrder()
        addItems(doc, "Coffee 500g", "Coffee 500g", "Paper cups x50")
        action(doc, "Save")
        answer(doc, "Save")
        Journey.waitFor("the order is saved with its lines") { rows("select DocumentLineId from DocumentLines").size == 2 }
        // 2 x 4.20 at 13% VAT and 1 x 2.50 at 24%: 10.90 net, 1.09 + 0.60 VAT.
        assertEquals(listOf(mapOf("n" to "10.9", "v" to "1.69", "t" to "12.59")),
            texts("select TotAftDiscNetValue n, TotAftDiscVATValue v, TotalValue t from Documents"))
        assertEquals(listOf(mapOf("c" to "IT001", "q" to "2", "t" to "9.49"), mapOf("c" to "IT003", "q" to "1", "t" to "3.1")),
            texts("select i.Code c, l.QuantityUnit1 q, l.TotalValue t from DocumentLines l join Items i on i.ItemId = l.ItemId order by i.Code"))
    }

    @Test
    fun aFinalisedOrderIsSubmittedOnlineAndTheServerHoldsIt() {
        val doc = newOrder()
        addItems(doc, "Sugar 1kg")
        action(doc, "Save")
        answer(doc, "Finalising")
        val id = doc.vm.manager.documentId
        val held = java.io.File(server.dataDir(), "tables/Documents.json")
        Journey.waitFor("the server holds the order") { held.readText().contains(id, true) }
        Journey.waitFor("the local order is submitted") { texts("select RecordStatus r from Documents") == listOf(mapOf("r" to "6")) }
    }

    @Test
    fun aSubmittedOrderIsCancelledWithAReasonThatTheServerKeeps() {
        val doc = newOrder()
        addItems(doc, "Sugar 1kg")
        action(doc, "Save")
        answer(doc, "Finalising")
        Journey.waitFor("the order is submitted and its save dialog closes") { texts("select RecordStatus r from Documents") == listOf(mapOf("r" to "6")) &&
            doc.supportFragmentManager.fragments.none { (it as? DialogFragment)?.dialog?.isShowing == true } }
        val list = ListSteps.open(main.also { Journey.back(doc, it) }, "Sales", "Orders", "Kafeteria Athina")
        ListSteps.row(list, "Kafeteria Athina").performClick()
        val sent = Journey.next(list, DocumentScreen::class.java)
        action(sent, "Cancel")
        Journey.waitFor("the reason dialog shows") { sent.supportFragmentManager.findFragmentByTag("document_cancellation")?.view != null }
        sent.supportFragmentManager.findFragmentByTag("document_cancellation")!!.requireView()
            .findViewById<TextView>(gr.dorbeno.sfa.R.id.dialog_cancel_justification_reason_2)!!.text = "Wrong customer"
        answer(sent, "Save")
        val started = generateSequence { shadowOf(sent.application).nextStartedService }
            .first { it.component?.className == DocumentCancellationService::class.java.name }
        Robolectric.buildService(DocumentCancellationService::class.java, started).create().startCommand(0, 1)
        val kept = java.io.File(server.dataDir(), "tables/CancelledEntries.json")
        Journey.waitFor("the server keeps the cancellation") { kept.exists() && kept.readText().contains("Wrong customer") }
        Journey.waitFor("the local order is cancelled") { texts("select Status s from Documents") == listOf(mapOf("s" to "2")) }
    }

    private lateinit var main: MainActivity

    /** Sales → New order for the seed customer Kafeteria Athina. */
    private fun newOrder(): DocumentScreen {
        main = signedIn()
        Journey.menu(main, "Sales", "New order")
        val doc = Journey.next(main, DocumentScreen::class.java)
        choose(doc, "customer", "Kafeteria Athina")
        return doc
    }

    /** Taps the button [text] of the screen's dialog once it shows. */
    private fun answer(screen: AppCompatActivity, text: String) {
        var button: View? = null
        try { Journey.waitFor("a dialog offers $text") {
            button = screen.supportFragmentManager.fragments.mapNotNull { (it as? DialogFragment)?.dialog?.takeIf { d -> d.isShowing }?.window?.decorView }
                .flatMap { views(it) }.firstOrNull { it is Button && it.text.toString() == text }
            button != null
        } } catch (e: AssertionError) { println("SHOWN " + shown(screen) + screen.supportFragmentManager.fragments); throw e }
        button!!.performClick()
        Journey.idle()
    }

    /** The screen's texts, its dialogs' texts and its latest toast. */
    private fun shown(screen: AppCompatActivity): List<String> = Journey.texts(screen.window.decorView) +
        screen.supportFragmentManager.fragments.mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView }.flatMap { Journey.texts(it) } +
        listOfNotNull(ShadowToast.getTextOfLatestToast()?.toString(), (ShadowDialog.getLatestDialog())?.window?.decorView?.let { Journey.texts(it).joinToString(" ") })

    private fun rows(sql: String) = runBlocking { SFAApplication.dm.loadQuery(sql) }.getOrThrow

    private fun texts(sql: String) = rows(sql).map { r -> r.mapValues { it.value.toString() } }

    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    private fun layout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
    }

    /** Taps the combo field [name] and picks [text] in its search dialog, as a user does. */
    private fun choose(screen: Activity, name: String, text: String) {
        var combo: ComboItemWidget? = null
        try { Journey.waitFor("the field $name shows") {
            combo = views(screen.window.decorView).filterIsInstance<ComboItemWidget>().firstOrNull { it.definition?.name == name }
            combo != null && combo!!.mSpinner.adapter?.count ?: 0 > 1
        } } catch (e: AssertionError) { println(views(screen.window.decorView).filterIsInstance<ComboItemWidget>().map { it.definition?.name + ":" + it.mSpinner.adapter?.count }); throw e }
        val now = SystemClock.uptimeMillis()
        combo!!.mSpinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Journey.idle()
        val list = views((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).filterIsInstance<ListView>().first()
        layout(list)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        Journey.waitFor("$name is $text") { layout(screen.window.decorView); combo!!.value?.toString()?.isNotEmpty() == true }
    }

    /** The options menu's action [title]. */
    private fun action(doc: DocumentScreen, title: String) {
        Journey.waitFor("the document is done loading") { doc.vm.loading.value != true }
        shadowOf(doc).clickMenuItem(doc.vm.document.actions.first { it.title == title }.id)
        Journey.idle()
    }

    /** Add items: "+1" on each named item of the pick list, then back to the document with them. */
    private fun addItems(doc: DocumentScreen, vararg items: String) {
        action(doc, "Add items")
        val pick = Journey.next(doc, ListScreen::class.java)
        val list = views(pick.window.decorView).filterIsInstance<RecyclerView>().first()
        for (item in items) {
            try { Journey.waitFor("the pick list shows $item") { layout(list); (0 until list.childCount).any { Journey.texts(list.getChildAt(it)).contains(item) } } } catch (e: AssertionError) { Journey.print(pick, "pick"); println("SHOWN " + shown(pick)); throw e }
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { Journey.texts(it).contains(item) }
            views(row).filterIsInstance<TextView>().first { it.text.toString() == "+1" }.performClick()
            Journey.idle()
        }
        pick.onBackPressed()
        Journey.idle()
        shadowOf(doc).receiveResult(pick.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        Journey.idle()
    }
}
