/*
 * Checks that a return started from Sales → New return, with one picked item, is saved under the
 * return document type for the chosen customer. The check is a single join over Documents,
 * DocTypes, Customers, DocumentLines and Items. It goes through the same DocumentSteps helpers as
 * the order tests.
 */
package gr.dorbeno.sfa.screens.document

import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.screens.document.DocumentSteps.action
import gr.dorbeno.sfa.screens.document.DocumentSteps.addItems
import gr.dorbeno.sfa.screens.document.DocumentSteps.answer
import gr.dorbeno.sfa.screens.document.DocumentSteps.choose
import gr.dorbeno.sfa.screens.document.DocumentSteps.texts
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A return from the main menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ReturnJourneyTest : JobStart() {

    @Test
    fun aReturnOfAPickedItemIsSavedAsAReturnWithItsLine() {
        val main = signedIn()
        Journey.menu(main, "Sales", "New return")
        val doc = Journey.next(main, DocumentScreen::class.java)
        // Picking a customer other than the order tests' default lets the customer code in the
        // join prove that this choice was saved.
        choose(doc, "customer", "Mini Market Olympos")
        addItems(doc, "Sugar 1kg")
        action(doc, "Save")
        answer(doc, "Save")
        // The save finishes after the answer, so the test polls until the line exists.
        Journey.waitFor("the return is saved with its line") { texts("select DocumentLineId from DocumentLines").size == 1 }
        // 1 x 1.10 at 13% VAT, on the return type (entry kind 6) for the chosen customer.
        assertEquals(listOf(mapOf("k" to "RET", "c" to "C0002", "i" to "IT002", "q" to "1", "t" to "1.24")),
            texts("select t.Code k, c.Code c, i.Code i, l.QuantityUnit1 q, d.TotalValue t from Documents d join DocTypes t on t.DocTypeId = d.DocumentTypeId" +
                " join Customers c on c.CustomerId = d.CustomerId join DocumentLines l on l.DocumentId = d.DocumentId join Items i on i.ItemId = l.ItemId"))
    }
}
