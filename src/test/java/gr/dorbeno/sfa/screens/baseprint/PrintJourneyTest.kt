package gr.dorbeno.sfa.screens.baseprint

import android.content.Intent
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.screens.details.DetailsScreen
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

/** J29: a customer's card printed from the customer's screen as a PDF, its documents as the lines. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PrintJourneyTest : JobStart() {

    @Test
    fun aCustomersCardPreviewIsAPdfWithItsDocuments() {
        fun id(n: Int) = String.format("5fc10000-0000-4000-8000-%012d", n)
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
        try { Journey.waitFor("a PDF viewer is offered") { shadowOf(customer).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER } }
        catch (e: AssertionError) { throw AssertionError("${e.message}: ${ShadowToast.getTextOfLatestToast()}") }
        @Suppress("DEPRECATION")
        val view = shadowOf(customer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        val pdf = File(customer.filesDir, "pdf").listFiles()!!.single()
        val text = PdfReader(pdf.absolutePath).let { r -> (1..r.numberOfPages).joinToString("\n") { PdfTextExtractor.getTextFromPage(r, it) } }
        println(text)
        assertTrue(text, text.contains("Kafeteria Athina") && text.contains("A-0041") && text.contains("29.36") && text.contains("A-0042"))
    }
}
