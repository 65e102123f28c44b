/*
 * Covers printing from the customer screen and from order and return screens. The PDFs produced
 * are read with iText's text extractor, and their lines are checked with regular expressions.
 * pdfText waits for a chooser intent, takes the intent inside it and opens its PDF through the
 * content resolver. The customer card test reads its file from the app's pdf folder instead. The
 * last test calls LayoutParser directly, without any screen. Each failed wait adds the latest
 * toast, or the screen's shown texts, to its message.
 */
package gr.dorbeno.sfa.screens.baseprint

import android.content.Intent
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.printing.LayoutParser
import gr.dorbeno.sfa.printing.Printer
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.document.DocumentSteps
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A customer's card printed from the customer's screen as a PDF, its documents as the lines. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PrintJourneyTest : JobStart() {

    @Test
    fun aCustomersCardPreviewIsAPdfWithItsDocuments() {
        // Two documents for the same customer. For n = 41 the code is A-0041, the id 941 and the
        // day 11; n = 42 gives A-0042, 942 and day 12.
        serverRows("Documents", listOf(41 to "29.36", 42 to "12.40").map { (n, total) ->
            """{"DocumentId":"${id(900 + n)}","DocumentTypeId":"${id(701)}","DocumentCode":"A-00$n","DocumentNumber":$n,""" +
                """"DocumentDate":"2026-12-${n - 30}T10:00:00","CompanyId":"${id(2)}","CompanySiteId":"${id(11)}","WarehouseId":"${id(21)}",""" +
                """"CustomerId":"${id(201)}","CustomerSiteId":"${id(211)}","TotalValue":$total,"IsDraft":0,"RecordStatus":0}"""
        })
        val main = signedIn()
        val list = ListSteps.open(main, "Customers", "Customer list", "Kafeteria Athina")
        ListSteps.row(list, "Kafeteria Athina").performClick()
        val customer = Journey.next(list, DetailsScreen::class.java)
        Journey.waitFor("the customer's actions") { customer.vm.actions.isNotEmpty() }
        shadowOf(customer).clickMenuItem(customer.vm.actions.first { it.actionName == "PrintCard" }.id)
        // The card is offered through a chooser, and the intent inside it carries the PDF's type.
        try { Journey.waitFor("a PDF viewer is offered") { shadowOf(customer).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER } }
        catch (e: AssertionError) { throw AssertionError("${e.message}: ${ShadowToast.getTextOfLatestToast()}") }
        @Suppress("DEPRECATION")
        val view = shadowOf(customer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        // single fails unless the pdf folder holds exactly one file.
        val pdf = File(customer.filesDir, "pdf").listFiles()!!.single()
        // Joins the text of every page with newlines; iText numbers pages from 1.
        val text = PdfReader(pdf.absolutePath).let { r -> (1..r.numberOfPages).joinToString("\n") { PdfTextExtractor.getTextFromPage(r, it) } }
        println(text)
        // The extracted text serves as the failure message.
        assertTrue(text, text.contains("Kafeteria Athina") && text.contains("A-0041") && text.contains("29.36") && text.contains("A-0042"))
    }

    @Test
    fun aSavedOrderPrintsPreviewsAndSendsItsPdf() {
        val main = signedIn()
        Journey.menu(main, "Sales", "New order")
        val new = Journey.next(main, DocumentScreen::class.java)
        DocumentSteps.choose(new, "customer", "Kafeteria Athina")
        DocumentSteps.addItems(new, "Sugar 1kg", "Sugar 1kg", "Sugar 1kg", "Paper cups x50")
        DocumentSteps.action(new, "Save")
        DocumentSteps.answer(new, "Finalising")
        // The order counts as submitted when its only Documents row has status 6 and no save
        // dialog remains open.
        Journey.waitFor("the order is submitted and its save dialog closes") { DocumentSteps.texts("select RecordStatus r from Documents") == listOf(mapOf("r" to "6")) &&
            DocumentSteps.dialogs(new).isEmpty() }
        // Closes the new order's screen, then opens the Orders list from main.
        val list = ListSteps.open(main.also { Journey.back(new, it) }, "Sales", "Orders", "Kafeteria Athina")
        ListSteps.row(list, "Kafeteria Athina").performClick()
        val doc = Journey.next(list, DocumentScreen::class.java)

        DocumentSteps.action(doc, "Print")
        // With no printer set in the settings, Print shows this message instead of printing.
        try { Journey.waitFor("the app asks for a printer") { DocumentSteps.shown(doc).any { it == "You must select a printer in the settings" } } }
        catch (e: AssertionError) { throw AssertionError("${e.message}: ${DocumentSteps.shown(doc)}") }

        DocumentSteps.action(doc, "Preview")
        val text = pdfText(doc)
        // The preview prints the current date in this form, so the expected text is built at run
        // time.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        // Each entry is a regex: " +" allows any run of spaces between columns, and " *\n" allows
        // trailing spaces. Three sugar at 1.10 make 3.30, about 3.73 with 13% VAT. One pack of
        // cups at 2.50 makes 3.10 with 24% VAT.
        assertTrue(text, listOf("Date: $today", "\nSugar 1kg +3.00 +1.10 +3.73 *\n", "\nPaper cups x50 +1.00 +2.50 +3.10 *\n").all { Regex(it).containsMatchIn(text) })

        // E-mail shares a PDF through ACTION_SEND. Its net 5.80 is 3.30 + 2.50, and its VAT 1.03
        // is 0.43 + 0.60.
        DocumentSteps.action(doc, "E-mail")
        val share = pdfText(doc, Intent.ACTION_SEND)
        // the server's PDF: the order's own net and VAT beside its total
        assertTrue(share, share.contains("Sugar 1kg") && Regex("Net +5.80 +VAT +1.03 +Total +6.83").containsMatchIn(share))
    }

    @Test
    fun aSavedReturnPreviewsEachItemOnItsLineAndItsDiscountedTotals() {
        val main = signedIn()
        Journey.menu(main, "Sales", "New return")
        val doc = Journey.next(main, DocumentScreen::class.java)
        DocumentSteps.choose(doc, "customer", "Hotel Aigaio")
        DocumentSteps.addItems(doc, "Paper cups x50", "Paper cups x50", "Coffee 500g")
        DocumentSteps.action(doc, "Save")
        DocumentSteps.answer(doc, "Save")
        // Adding the same item twice makes a single line, so the three adds leave two
        // DocumentLines rows.
        Journey.waitFor("the return is saved and its save dialog closes") { DocumentSteps.texts("select DocumentLineId from DocumentLines").size == 2 &&
            DocumentSteps.dialogs(doc).isEmpty() }
        DocumentSteps.action(doc, "Preview")
        val text = pdfText(doc)
        // less Hotel Aigaio's 5%: 2 x 2.50 = 4.75 net + 1.14 VAT at 24%, 4.20 = 3.99 net + 0.52 VAT at 13%
        assertTrue(text, listOf("\nPaper cups x50 +2.00 +2.50 +5.89 *\n", "\nCoffee 500g +1.00 +4.20 +4.51 *\n",
            "Net value: +8.74", "VAT: +1.66", "Total: +10.40").all { Regex(it).containsMatchIn(text) })
    }

    @Test
    fun aPagedLayoutPrintsTheRowsThatFillItsLastPage() {
        // A layout of two lines per page, with a header, one row template and a footer.
        val layout = Printer.Layout("paged", null, "Items\n", "\$Item$\n", "End\n", lines = 2)
        // Four rows fill two pages of two, and the rows of the second page must appear as well as
        // those of the first.
        val text = LayoutParser.parse(layout, Printer.Settings("text"), emptyMap(), (1..4).map { mapOf("Item" to "Item$it") })!!
        assertEquals(listOf("Item1", "Item2", "Item3", "Item4"), Regex("Item\\d").findAll(text).map { it.value }.toList())
    }

    /** The text of the PDF that the screen offers to open (or to share, [action] ACTION_SEND) through the chooser. */
    private fun pdfText(screen: android.app.Activity, action: String = Intent.ACTION_VIEW): String {
        try { Journey.waitFor("a PDF is offered") { shadowOf(screen).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER } }
        catch (e: AssertionError) { throw AssertionError("${e.message}: ${ShadowToast.getTextOfLatestToast()}") }
        @Suppress("DEPRECATION")
        val offered = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The offered intent must carry the requested action.
        assertEquals(action, offered.action)
        @Suppress("DEPRECATION")
        val uri = if (action == Intent.ACTION_SEND) offered.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!! else offered.data!!
        // Opens the URI through the content resolver.
        val r = PdfReader(screen.contentResolver.openInputStream(uri))
        return (1..r.numberOfPages).joinToString("\n") { PdfTextExtractor.getTextFromPage(r, it) }.also { println(it) }
    }
}
