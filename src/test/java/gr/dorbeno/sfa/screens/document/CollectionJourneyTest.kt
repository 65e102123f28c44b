/*
 * Exercises the collection screen: a customer is chosen, cash lines pay open invoices through a
 * dialog, and the collection is saved, finalised, sent or reopened. newCollection, pay and tap
 * build up the screen's state in that order, each waiting for the dialog or line it needs.
 * payInvoice chains them for one full payment of INVOICE. Results are read from the local
 * FinDocuments tables through DocumentSteps.texts and from the test server's table files. The
 * invoice ids also serve as the tags of rows in the open-documents dialog.
 */
package gr.dorbeno.sfa.screens.document

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.document.DocumentSteps.action
import gr.dorbeno.sfa.screens.document.DocumentSteps.answer
import gr.dorbeno.sfa.screens.document.DocumentSteps.choose
import gr.dorbeno.sfa.screens.document.DocumentSteps.dialogs
import gr.dorbeno.sfa.screens.document.DocumentSteps.texts
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.sync.ui.entitiesscreen.EntitiesScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A collection from the main menu that pays the customer's open documents. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CollectionJourneyTest : JobStart() {

    @Test
    fun aCashPaymentOfOneOpenInvoiceIsSavedWithTheInvoiceItPays() {
        payInvoice("Save")
        Journey.waitFor("the collection is saved") { texts("select FinDocumentId from FinDocuments").size == 1 }
        // One row is expected, and the line's value, the invoice's payment and the document total
        // all agree on 18.
        assertEquals(listOf(mapOf("c" to "C0001", "p" to "5", "v" to "18", "d" to INVOICE, "pd" to "18", "t" to "18")),
            texts("select c.Code c, l.PaymentType p, l.TotalValue v, ld.TradeEntryRecLineId d, ld.Payment pd, f.LTotalValue t from FinDocuments f" +
                " join FinDocumentLines l on l.FinDocumentId = f.FinDocumentId and l.IsHeader = 0 join FinDocumentLineDocs ld on ld.FinDocumentLineId = l.FinDocumentLineId" +
                " join FinDocumentLines h on h.FinDocumentId = f.FinDocumentId and h.IsHeader = 1 join Customers c on c.CustomerId = h.CustomerId"))
    }

    @Test
    fun aSavedCollectionIsSentAndTheServerHoldsItsPayment() {
        val doc = payInvoice("Finalising")
        Journey.waitFor("the collection is saved") { texts("select FinDocumentId from FinDocuments").size == 1 }
        // the final collection has the number of its type's numbering
        assertEquals(listOf(mapOf("c" to "RCP - C - 000001")), texts("select DocumentCode c from FinDocuments"))
        action(doc, "Send")
        // Kept so the server's file can be checked for this collection.
        val id = doc.vm.manager.documentId
        Journey.waitFor("the local collection is submitted") { texts("select RecordStatus r from FinDocuments") == listOf(mapOf("r" to "6")) }
        // Ids are compared ignoring case.
        assertTrue(File(server.dataDir(), "tables/FinDocuments.json").readText().contains(id, true))
        assertTrue(File(server.dataDir(), "tables/FinDocumentLineDocs.json").readText().contains(INVOICE, true))
    }

    @Test
    fun aFinalCollectionNotYetSentOpensFromThePendingUploads() {
        val doc = payInvoice("Finalising")
        // Finalising without sending leaves status 2, the state in which the pending uploads list
        // shows the collection.
        Journey.waitFor("the collection is final") { texts("select RecordStatus r from FinDocuments") == listOf(mapOf("r" to "2")) }
        // pending uploads, as the older main screen's view model starts it
        val entities = Robolectric.buildActivity(EntitiesScreen::class.java,
            Intent(doc, EntitiesScreen::class.java).putExtra(EntitiesScreen.PARAM_TYPE, EntitiesScreen.TYPE_PENDING_UPLOADS)).setup().get()
        val list = entities.findViewById<RecyclerView>(R.id.entities_screen_recycler)!!
        var row: View? = null
        Journey.waitFor("the pending uploads list the collection") {
            Journey.laidOut(list)
            // The row is found by the customer's name among the texts of each laid-out row.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { Journey.texts(it).any { t -> t.contains("Kafeteria Athina") } }
            row != null
        }
        row!!.performClick()
        // The opened screen must load the same collection.
        assertEquals(doc.vm.manager.documentId, Journey.next(entities, DocumentScreen::class.java).vm.manager.documentId)
    }

    @Test
    fun aCashLineOfAnAmountShowsWithNoMissingColumnReport() {
        // Taken before the journey, so the reports sent during it are collected.
        val reported = DocumentSteps.reports()
        val main = signedIn()
        Journey.menu(main, "Collections", "New collection")
        val doc = Journey.next(main, DocumentScreen::class.java)
        choose(doc, "customer", "Hotel Aigaio")
        action(doc, "Cash")
        Journey.waitFor("the amount is asked") { dialogs(doc).isNotEmpty() }
        // The amount goes straight into the dialog's value field, with no documents chosen.
        dialogs(doc).first().findViewById<EditText>(R.id.collection_value_select_value)!!.setText("23.75")
        answer(doc, "Save")
        Journey.waitFor("the payment line shows") { Journey.texts(Journey.laidOut(DocumentSteps.lines(doc))).contains("23.75") }
        Journey.idle() // the reports that the line's binding sent
        // No report may contain "{{"; the whole list is printed on failure.
        assertTrue(reported.toString(), reported.none { it.orEmpty().contains("{{") })
    }

    @Test
    fun theOpenDocumentsOfASavedCollectionShowItsFirstCashLineWithOnlyTheInvoiceItPays() {
        val doc = newCollection()
        pay(doc, INVOICE, 1)
        // The second payment, so the collection then has two lines.
        pay(doc, LATER_INVOICE, 2) // neither invoice has a category
        action(doc, "Save")
        answer(doc, "Save")
        // Two FinDocumentLineDocs rows, one for each paid invoice.
        Journey.waitFor("the collection is saved with both paid invoices") { texts("select FinDocumentLineDocId from FinDocumentLineDocs").size == 2 }
        action(doc, "Open documents")
        var page: View? = null
        // The page is the dialog that holds a row tagged with the first invoice.
        Journey.waitFor("the saved collection's open documents show") { page = dialogs(doc).firstOrNull { it.findViewWithTag<View>(INVOICE) != null }; page != null }
        // The first cash line pays the first invoice in full, shown as 18.00, and the later
        // invoice's row must be absent from this page.
        assertEquals("18.00", page!!.findViewWithTag<View>(INVOICE).findViewById<EditText>(R.id.collection_document_payment)!!.text.toString())
        assertEquals(null, page!!.findViewWithTag<View>(LATER_INVOICE))
    }

    /** Collections → New collection for Kafeteria Athina: a cash line that pays INV-0001 (18.00 open of the server's open documents) in full, saved or finalised ([answer]). */
    private fun payInvoice(answer: String): DocumentScreen {
        val doc = newCollection()
        pay(doc, INVOICE, 1)
        action(doc, "Save")
        answer(doc, answer)
        return doc
    }

    private fun newCollection(): DocumentScreen {
        val main = signedIn()
        Journey.menu(main, "Collections", "New collection")
        val doc = Journey.next(main, DocumentScreen::class.java)
        choose(doc, "customer", "Kafeteria Athina")
        return doc
    }

    /** Cash → the open documents: a line that pays [invoice] in full, the collection's [lines]th. */
    private fun pay(doc: DocumentScreen, invoice: String, lines: Int) {
        action(doc, "Cash")
        // Opens the open-documents list from the cash amount dialog.
        tap(doc, R.id.collection_value_select_docs)
        var row: View? = null
        // Rows are tagged with their invoice id.
        Journey.waitFor("the open invoice shows") { row = dialogs(doc).firstNotNullOfOrNull { it.findViewWithTag<View>(invoice) }; row != null }
        row!!.findViewById<View>(R.id.collection_document_open)!!.performClick()
        Journey.idle()
        tap(doc, R.id.open_document_save)
        // lines is the collection's expected line count after this payment, so the wait confirms
        // that the line was added.
        Journey.waitFor("the payment line shows") { doc.vm.manager.adapter?.itemCount == lines }
    }

    /** Taps the view [id] of the screen's dialog once it shows. */
    private fun tap(doc: DocumentScreen, id: Int) {
        var button: View? = null
        // Searches every dialog shown and takes the first that holds the view.
        Journey.waitFor("the dialog shows its button") { button = dialogs(doc).firstNotNullOfOrNull { it.findViewById<View>(id) }; button != null }
        button!!.performClick()
        Journey.idle()
    }

    private companion object {
        /**
         * Ids of the server's open invoices, used both as view tags and as TradeEntryRecLineId
         * values.
         */
        const val INVOICE = "5fc10000-0000-4000-8000-000000000601"
        const val LATER_INVOICE = "5fc10000-0000-4000-8000-000000000602"
    }
}
