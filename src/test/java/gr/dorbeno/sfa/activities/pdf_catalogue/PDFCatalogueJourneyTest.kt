/*
 * Runs a PDF catalogue from a new order to its cart and back into the order. The test writes two
 * one-line PDFs with iText into the external storage folder and opens the catalogue screen from
 * the order's action. It then picks one file in the chooser dialog, simulates a tap on a page
 * link, enters a quantity and finishes. The helpers find a dialog fragment by tag once it shows,
 * search a view tree for its first ListView, and write a PDF. The catalogue's result is handed to
 * the order screen by hand, and the order's lines must then hold the item.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue

import android.graphics.RectF
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.model.LinkTapEvent
import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfWriter
import com.shockwave.pdfium.PdfDocument
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.document.DocumentSteps
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream

/** The PDF catalogues of the device's SFA/Catalogue folder, from the order; a link on a page puts its item in the cart, which the order takes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PDFCatalogueJourneyTest : JobStart() {

    @Test
    fun aCatalogueIsListedShownAndItsItemLinkFillsTheCart() {
        val main = signedIn()
        // mkdirs() creates the folder under Robolectric's external storage, and the files written
        // there are what the chooser lists.
        val folder = File(Environment.getExternalStorageDirectory(), "SFA/Catalogue").apply { mkdirs() }
        listOf("Spring", "Summer").forEach { pdf(File(folder, "$it.pdf"), "$it catalogue") }

        // Sales → New order for Kafeteria Athina → PDF catalogue (OPEN_PDF_CATALOGUE).
        Journey.menu(main, "Sales", "New order")
        val doc = Journey.next(main, DocumentScreen::class.java)
        DocumentSteps.choose(doc, "customer", "Kafeteria Athina")
        DocumentSteps.action(doc, "PDF catalogue")
        val catalogue = Journey.next(doc, PDFCatalogueActivity::class.java)
        shadowOf(catalogue).clickMenuItem(R.id.open_pdf)
        val choice = list(dialog(catalogue, "PdfCatalogueFileSelect").window!!.decorView)!!
        val names = (0 until choice.adapter.count).map { choice.adapter.getItem(it).toString() }
        // The names are sorted before comparing because the listing's order is not asserted. Each
        // name appears without its .pdf extension.
        assertEquals(listOf("Spring", "Summer"), names.sorted())
        val spring = names.indexOf("Spring")
        // performItemClick needs a row view, so the adapter builds one for the chosen position.
        choice.performItemClick(choice.adapter.getView(spring, null, choice), spring, 0)
        Journey.waitFor("the catalogue shows") { catalogue.findViewById<View>(R.id.pdfView)!!.visibility == View.VISIBLE }

        // The viewer reports a tap on the page's link to the item as a LinkTapEvent.
        val link = PdfDocument.Link(RectF(10f, 10f, 200f, 40f), null, "http://sfa/5fc10000-0000-4000-8000-000000000101")
        // handleLinkEvent is called directly with the event the viewer would send on a tap.
        catalogue.handleLinkEvent(LinkTapEvent(20f, 20f, 20f, 20f, RectF(10f, 10f, 200f, 40f), link))
        val picker = dialog(catalogue, "numberPicker")
        // A quantity of 3 is typed, then confirmed with the positive button.
        picker.findViewById<EditText>(R.id.number_picker_edit_text)!!.setText("3")
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val cart = catalogue.findViewById<RecyclerView>(R.id.cart)!!
        Journey.waitFor("the item is in the cart") {
            Journey.texts(Journey.laidOut(cart)).contains("Coffee 500g")
        }
        Journey.print(catalogue, "PDFCatalogueActivity")
        assertTrue(catalogue.findViewById<View>(R.id.finished)!!.isEnabled)

        // Finished: the order takes the cart's item.
        Journey.click(catalogue, R.id.finished)
        // The catalogue's result code and intent are passed to the order screen by hand, since
        // Robolectric does not deliver them itself.
        shadowOf(doc).receiveResult(catalogue.intent, shadowOf(catalogue).resultCode, shadowOf(catalogue).resultIntent)
        Journey.waitFor("the order holds the item") { Journey.texts(Journey.laidOut(DocumentSteps.lines(doc))).contains("Coffee 500g") }
    }

    private fun dialog(screen: PDFCatalogueActivity, tag: String): AlertDialog {
        // The lookup is repeated at each poll until the fragment with that tag is a DialogFragment
        // whose dialog is showing.
        Journey.waitFor("$tag shows") { (screen.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        // The cast fails the test if the dialog is not an AlertDialog.
        return (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /**
     * Depth-first search: the view itself if it is a ListView, otherwise the first ListView found
     * among its children in order. Returns null when there is none.
     */
    private fun list(v: View): ListView? =
        v as? ListView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }

    private fun pdf(file: File, text: String) {
        val doc = Document()
        // The writer is tied to the document before open(), and close() finishes the file.
        PdfWriter.getInstance(doc, FileOutputStream(file))
        doc.open()
        doc.add(Paragraph(text))
        doc.close()
    }
}
