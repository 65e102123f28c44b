/*
 * Drives sales documents end to end from the signed-in main menu through the DocumentSteps
 * helpers, then checks the outcome in the local database with SQL and, for finalised or cancelled
 * orders, in the sync server's JSON table files. Most tests start with newOrder, which signs in,
 * opens Sales → New order, picks the customer and keeps the main screen in main for later back
 * navigation. The pricing tests share threeCoffeesPricedByTheCommercialPolicy and read the
 * on-screen total through total. Server rows are seeded with serverRows before the test signs in.
 */
package gr.dorbeno.sfa.screens.document

import android.view.View
import android.widget.TextView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.screens.document.DocumentSteps.action
import gr.dorbeno.sfa.screens.document.DocumentSteps.addItems
import gr.dorbeno.sfa.screens.document.DocumentSteps.answer
import gr.dorbeno.sfa.screens.document.DocumentSteps.choose
import gr.dorbeno.sfa.screens.document.DocumentSteps.dialogs
import gr.dorbeno.sfa.screens.document.DocumentSteps.enter
import gr.dorbeno.sfa.screens.document.DocumentSteps.reports
import gr.dorbeno.sfa.screens.document.DocumentSteps.rows
import gr.dorbeno.sfa.screens.document.DocumentSteps.shown
import gr.dorbeno.sfa.screens.document.DocumentSteps.texts
import gr.dorbeno.sfa.screens.document.DocumentSteps.views
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationService
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sfaserver.SyncServer
import java.io.File

/** Orders, collections and their cancellation from the main menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OrderJourneyTest : JobStart() {

    @Test
    fun anOrderWithoutLinesIsRefusedWithTheDocumentsMessage() {
        val doc = newOrder()
        action(doc, "Save")
        answer(doc, "Save")
        // The message is awaited before the query so that the refused save has run before the
        // empty Documents table is asserted.
        Journey.waitFor("the document's message shows") { shown(doc).any { it.contains("Δεν υπάρχουν γραμμές στο παραστατικό") } }
        assertEquals(listOf<Any>(), rows("select DocumentId from Documents"))
    }

    @Test
    fun anOrderOfTwoPickedItemsIsSavedWithItsLinesAndTotalWithVat() {
        val doc = newOrder()
        // Naming Coffee 500g twice taps its "+1" twice, so the order ends up with two lines: 2
        // coffees and 1 pack of cups.
        addItems(doc, "Coffee 500g", "Coffee 500g", "Paper cups x50")
        action(doc, "Save")
        answer(doc, "Save")
        // The save runs after the answer returns, so the test polls the line count before reading
        // the totals.
        Journey.waitFor("the order is saved with its lines") { rows("select DocumentLineId from DocumentLines").size == 2 }
        // 2 x 4.20 at 13% VAT and 1 x 2.50 at 24%: 10.90 net, 1.09 + 0.60 VAT.
        assertEquals(listOf(mapOf("n" to "10.9", "v" to "1.69", "t" to "12.59")),
            texts("select TotAftDiscNetValue n, TotAftDiscVATValue v, TotalValue t from Documents"))
        // Line totals include VAT: 2 × 4.20 × 1.13 = 9.492 rounds to 9.49, and 2.50 × 1.24 = 3.10
        // reads back as "3.1".
        assertEquals(listOf(mapOf("c" to "IT001", "q" to "2", "t" to "9.49"), mapOf("c" to "IT003", "q" to "1", "t" to "3.1")),
            texts("select i.Code c, l.QuantityUnit1 q, l.TotalValue t from DocumentLines l join Items i on i.ItemId = l.ItemId order by i.Code"))
    }

    @Test
    fun aFinalisedOrderIsSubmittedOnlineAndTheServerHoldsIt() {
        val doc = newOrder()
        addItems(doc, "Sugar 1kg")
        action(doc, "Save")
        // Answering Finalising instead of Save is the step that submits the order online.
        answer(doc, "Finalising")
        val id = doc.vm.manager.documentId
        val held = java.io.File(server.dataDir(), "tables/Documents.json")
        // The id is searched for in the server's stored JSON with case ignored, so the match does
        // not depend on the letter case the server stores it in.
        Journey.waitFor("the server holds the order") { held.readText().contains(id, true) }
        // RecordStatus 6 is the value this test waits for as submitted.
        Journey.waitFor("the local order is submitted") { texts("select RecordStatus r from Documents") == listOf(mapOf("r" to "6")) }
    }

    @Test
    fun aSubmittedOrderIsCancelledWithAReasonThatTheServerKeeps() {
        val doc = newOrder()
        addItems(doc, "Sugar 1kg")
        action(doc, "Save")
        answer(doc, "Finalising")
        // Both conditions are required, so the test does not navigate back to main while the save
        // dialog is still showing.
        Journey.waitFor("the order is submitted and its save dialog closes") { texts("select RecordStatus r from Documents") == listOf(mapOf("r" to "6")) &&
            dialogs(doc).isEmpty() }
        // The also block first returns from the order screen to main, then hands main to
        // ListSteps.open.
        val list = ListSteps.open(main.also { Journey.back(doc, it) }, "Sales", "Orders", "Kafeteria Athina")
        ListSteps.row(list, "Kafeteria Athina").performClick()
        val sent = Journey.next(list, DocumentScreen::class.java)
        action(sent, "Cancel")
        Journey.waitFor("the reason dialog shows") { sent.supportFragmentManager.findFragmentByTag("document_cancellation")?.view != null }
        sent.supportFragmentManager.findFragmentByTag("document_cancellation")!!.requireView()
            .findViewById<TextView>(gr.dorbeno.sfa.R.id.dialog_cancel_justification_reason_2)!!.text = "Wrong customer"
        answer(sent, "Save")
        // Robolectric only records started services. The sequence pulls recorded intents until it
        // reaches the cancellation service's intent, and first throws if none is left.
        val started = generateSequence { shadowOf(sent.application).nextStartedService }
            .first { it.component?.className == DocumentCancellationService::class.java.name }
        // The test runs the service itself with that intent, which sends the cancellation and its
        // typed reason to the server.
        Robolectric.buildService(DocumentCancellationService::class.java, started).create().startCommand(0, 1)
        val kept = java.io.File(server.dataDir(), "tables/CancelledEntries.json")
        Journey.waitFor("the server keeps the cancellation") { kept.exists() && kept.readText().contains("Wrong customer") }
        Journey.waitFor("the local order is cancelled") { texts("select Status s from Documents") == listOf(mapOf("s" to "2")) }
    }

    @Test
    fun aLinesQuantityIsEnteredByTappingItAndTheCustomersDiscountAppliesThroughTheCommercialPolicy() {
        // Registered before the order opens, so that reports raised while the commercial policy
        // prices the line are also collected.
        val reported = reports()
        // the server's commercial policy prices the line with the discount it carries
        val doc = threeCoffeesPricedByTheCommercialPolicy()
        // The totals bar already shows the discounted total before the order is saved.
        assertEquals("13.53 €", total(doc))
        // a calculated order is only saved as final
        action(doc, "Save")
        answer(doc, "Finalising")
        Journey.waitFor("the order is submitted and its save dialog closes") { texts("select RecordStatus r from Documents") == listOf(mapOf("r" to "6")) &&
            dialogs(doc).isEmpty() }
        assertEquals(listOf(mapOf("q" to "3")), texts("select QuantityUnit1 q from DocumentLines"))
        // The discount-handling report must not appear here, because the seeded calculation order
        // exists.
        assertTrue(reported.toString(), reported.none { it.orEmpty().contains("διαχείριση των εκπτώσεων") })
        // 3 x 4.20 less Hotel Aigaio's 5% trader discount: 11.97 net, 1.56 VAT at 13%.
        assertEquals(listOf(mapOf("n" to "11.97", "v" to "1.56", "t" to "13.53")),
            texts("select TotAftDiscNetValue n, TotAftDiscVATValue v, TotalValue t from Documents"))
    }

    @Test
    fun anItemsOwnDiscountTakesItsPercentOffTheLine() {
        // Seeds a calculation order for discount type 2 and a 10% discount on item id(101). The
        // test further down shows that a discount without a calculation order is not applied.
        serverRows("DiscountCalculationOrder", listOf("""{"CompanyId":"${id(2)}","DiscountTypeId":2,"MethodTypeId":1,"CalculationOrder":5}"""))
        serverRows("Discounts", listOf("""{"DiscountId":"${id(762)}","DomainId":2,"CompanyId":"${id(2)}","CompanySiteId":"${id(11)}","ItemId":"${id(101)}","Discount":10}"""))
        val doc = newOrder()
        addItems(doc, "Coffee 500g")
        action(doc, "Save")
        answer(doc, "Save")
        Journey.waitFor("the order is saved with its line") { rows("select DocumentLineId from DocumentLines").size == 1 }
        // 4.20 less the coffee's 10%: 3.78 net and 0.49 VAT at 13%
        assertEquals(listOf(mapOf("n" to "3.78", "v" to "0.49", "t" to "4.27")),
            texts("select TotAftDiscNetValue n, TotAftDiscVATValue v, TotalValue t from Documents"))
    }

    @Test
    fun withoutACalculationOrderForItsDiscountsTheCommercialPolicySaysSoAndPricesTheLineWithoutThem() {
        // The server is stopped while its calculation order table is emptied on disk. It then
        // restarts on the same directory, and server is reassigned so that later calls reach the
        // new instance.
        val dir = server.dataDir()
        server.stop()
        File(dir, "tables/DiscountCalculationOrder.json").writeText("[]")
        server = SyncServer.start(0, dir).quiet(true)
        val reported = reports()
        val doc = threeCoffeesPricedByTheCommercialPolicy()
        // Without a calculation order, pricing still finishes, but it raises the discount-handling
        // report.
        assertTrue(reported.toString(), reported.any { it.orEmpty().contains("διαχείριση των εκπτώσεων") })
        // 3 x 4.20 at 13% VAT, without the trader discount
        assertEquals("14.24 €", total(doc))
    }

    @Test
    fun anOrderFromACustomerPastTheFirst200NamesOfTheCustomerFieldShowsThatCustomer() {
        // the customer field lists the company's first 200 customers by name; these come before the seed's three
        serverRows("Customers", (1..200).map { """{"CustomerId":"${id(5000 + it)}","CompanyId":"${id(2)}","Code":"A$it","Name":"Agora $it","RecordStatus":0}""" })
        // The 200 "Agora" customers sort ahead of the seed's names, which pushes Kafeteria Athina
        // past the field's first 200 entries.
        val list = ListSteps.open(signedIn(), "Customers", "Customer list")
        ListSteps.search(list, "athina")
        Journey.waitFor("the list shows the customer") { Journey.texts(list.findViewById(R.id.genericfragment_container)!!).contains("Kafeteria Athina") }
        ListSteps.row(list, "Kafeteria Athina").performClick()
        val customer = Journey.next(list, DetailsScreen::class.java)
        Journey.waitFor("the customer's actions") { customer.vm.actions.isNotEmpty() }
        shadowOf(customer).clickMenuItem(customer.vm.actions.first { it.actionName == "NewOrder" }.id)
        val doc = Journey.next(customer, DocumentScreen::class.java)
        // The combo must still show the customer who started the order, even though that name is
        // not among the entries the field loads.
        Journey.waitFor("the order's customer is Kafeteria Athina") {
            views(doc.window.decorView).filterIsInstance<ComboItemWidget>().firstOrNull { it.definition?.name == "customer" }
                ?.mSpinner?.selectedItem?.toString() == "Kafeteria Athina"
        }
        // the numbering that the document type posts to the screen is set before the screen closes
        Journey.waitFor("the document is done loading") { doc.vm.loading.value != true && doc.vm.manager.getRowValue("DocumentNumberingId") != null }
        // The test backs out through the customer screen to the list, one screen at a time.
        Journey.back(doc, customer)
        Journey.back(customer, list)
    }

    /**
     * This field is set only by newOrder. Reading it in a test that never called newOrder throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    /** A new order for Hotel Aigaio of 3 x Coffee 500g, priced by the server's commercial policy. */
    private fun threeCoffeesPricedByTheCommercialPolicy(): DocumentScreen {
        val doc = newOrder("Hotel Aigaio")
        addItems(doc, "Coffee 500g")
        enter(doc, "Coffee 500g", "3")
        action(doc, "Commercial policy")
        // The order counts as priced only once the manager reports it calculated and loading has
        // ended. Either condition alone can hold while pricing is still running.
        Journey.waitFor("the commercial policy is applied") { (doc.vm.manager as OrderManager).documentIsCalculated() && doc.vm.loading.value != true }
        return doc
    }

    /** The document's total as its totals bar shows it. */
    private fun total(doc: DocumentScreen) =
        doc.findViewById<View>(R.id.document_screen_totals)!!.findViewById<TextView>(R.id.total_value)!!.text.toString()

    /** Sales → New order for the seed customer [customer]. */
    private fun newOrder(customer: String = "Kafeteria Athina"): DocumentScreen {
        // Kept in main so that a test can navigate back to this screen after closing the order.
        main = signedIn()
        Journey.menu(main, "Sales", "New order")
        val doc = Journey.next(main, DocumentScreen::class.java)
        choose(doc, "customer", customer)
        return doc
    }
}
