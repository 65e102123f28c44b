/*
 * Drives an appointment's confirmation action through to a signed PDF on the sync server, with the
 * PDF renderer shadows in place. signDialog() opens the appointment's details, runs its
 * DOC_CONFIRM action, waits for the sign dialog and gives its canvas a fixed size. It also stores
 * the details screen in details, which the second test needs for its message check. sign() sends
 * one stroke of touch events to the canvas. The server's files.json is then read to see whether
 * the signed document arrived.
 */
package gr.dorbeno.sfa.activities.pdfsignature

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.document.DocumentSteps
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.CanvasView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The appointment's PDF fetched from the server, signed on the screen and sent back as a related document. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the signature is drawn into the canvas' bitmap
class PdfSignJourneyTest : JobStart() {

    @Test
    fun theFetchedPdfIsSignedAndUploadedAsARelatedDocument() {
        val dialog = signDialog()
        sign(dialog.findViewById(R.id.canvasView)!!)
        dialog.findViewById<View>(R.id.saveSign)!!.performClick()

        val files = File(server.dataDir(), "files.json")
        // Waits up to 60 seconds, rereading the file at each poll.
        Journey.waitFor("the signed pdf is on the server", 60) { files.readText().contains("Signed official report") }
        // The uploaded record must also carry this id.
        assertTrue(files.readText().contains("5fc10000-0000-4000-8000-000000000311"))
    }

    @Test
    fun aBlankSignatureIsRefusedWithTheAppsMessage() {
        // Saving with no stroke, so the canvas is still empty.
        signDialog().findViewById<View>(R.id.saveSign)!!.performClick()
        Journey.waitFor("the app's message shows") { DocumentSteps.shown(details).any { it.contains("Παρακαλώ βάλτε την υπογραφή σας") } }
        // Afterwards the server's file list must not hold the signed document.
        assertFalse(File(server.dataDir(), "files.json").readText().contains("Signed official report"))
    }

    /**
     * Set by signDialog(), which must run before details is read.
     */
    private lateinit var details: DetailsScreen

    /** Appointments → Visit Kafeteria Athina → its DOC_CONFIRM action: the sign dialog, its signature area laid out. */
    private fun signDialog(): View {
        val main = signedIn()
        val list = ListSteps.open(main, "Appointments", "Appointments", "Visit Kafeteria Athina")
        ListSteps.row(list, "Visit Kafeteria Athina").performClick()
        details = Journey.next(list, DetailsScreen::class.java)
        // Both conditions must hold, DOC_CONFIRM among the loaded actions and loading ended, so
        // the menu id used below exists.
        Journey.waitFor("the appointment loads") { details.vm.actions.any { it.command == "DOC_CONFIRM" } && details.vm.loading.value != true }

        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "DOC_CONFIRM" }.id)
        Journey.waitFor("the sign dialog shows", 60) { (details.supportFragmentManager.findFragmentByTag(PdfSignDialog.TAG) as? DialogFragment)?.dialog?.isShowing == true }
        val dialog = (details.supportFragmentManager.findFragmentByTag(PdfSignDialog.TAG) as DialogFragment).requireView()
        val canvas = dialog.findViewById<CanvasView>(R.id.canvasView)!!
        // The canvas is measured and laid out at exactly 800 by 300. The stroke's points in sign()
        // (x 100–500, y 100–200) then fall inside it.
        canvas.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        canvas.layout(0, 0, 800, 300)
        return dialog
    }

    /** A finger's stroke across the signature area. */
    private fun sign(canvas: CanvasView) {
        // All events share the down time t, and their event times step by 10 ms.
        val t = SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 150f, 0))
        listOf(200f to 100f, 300f to 200f, 400f to 100f, 500f to 200f).forEach { (x, y) ->
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500f, 200f, 0))
        Journey.idle()
    }
}
