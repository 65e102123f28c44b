package gr.dorbeno.sfa.activities.pdfsignature

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.ui.CanvasView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J28: the appointment's PDF fetched from the server, signed on the screen and sent back as a related document. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [PdfRendererStandIn::class, PdfRendererStandIn.Page::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the signature is drawn into the canvas' bitmap
class PdfSignJourneyTest : JobStart() {

    @Test
    fun theFetchedPdfIsSignedAndUploadedAsARelatedDocument() {
        val main = signedIn()
        appointments(main)
        val list = Journey.next(main, ListScreen::class.java)
        Journey.waitFor("the appointment shows") { row(list.window.decorView, "Visit Kafeteria Athina") != null }
        row(list.window.decorView, "Visit Kafeteria Athina")!!.performClick()
        val details = Journey.next(list, DetailsScreen::class.java)
        Journey.waitFor("the appointment loads") { details.vm.actions.any { it.command == "DOC_CONFIRM" } && details.vm.loading.value != true }

        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "DOC_CONFIRM" }.id)
        Journey.waitFor("the sign dialog shows", 60) { (details.supportFragmentManager.findFragmentByTag(PdfSignDialog.TAG) as? DialogFragment)?.dialog?.isShowing == true }
        val dialog = (details.supportFragmentManager.findFragmentByTag(PdfSignDialog.TAG) as DialogFragment).requireView()
        val canvas = dialog.findViewById<CanvasView>(R.id.canvasView)!!
        canvas.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        canvas.layout(0, 0, 800, 300)
        sign(canvas)
        dialog.findViewById<View>(R.id.saveSign)!!.performClick()

        val files = File(server.dataDir(), "files.json")
        Journey.waitFor("the signed pdf is on the server", 60) { files.readText().contains("Signed official report") }
        assertTrue(files.readText().contains("5fc10000-0000-4000-8000-000000000311"))
    }

    /** The drawer's Appointments list, under the header of the same name. */
    private fun appointments(main: MainActivity) {
        val drawer = main.findViewById<RecyclerView>(R.id.drawer_menu)!!
        fun rows(): List<View> {
            drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            drawer.layout(0, 0, 1080, 20000)
            return (0 until drawer.childCount).map { drawer.getChildAt(it) }
                .filter { it.findViewById<TextView>(R.id.list_item_main_title)?.text?.toString() == "Appointments" }
        }
        var last = 0L
        // the header takes no tap while the main screen is loading: the user taps it again
        Journey.waitFor("the Appointments header opens") {
            rows().size == 2 || false.also { if (System.currentTimeMillis() - last > 1000 && rows().isNotEmpty()) { rows().first().performClick(); last = System.currentTimeMillis() } }
        }
        rows().last().performClick()
        Journey.idle()
    }

    /** A finger's stroke across the signature area. */
    private fun sign(canvas: CanvasView) {
        val t = SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 150f, 0))
        listOf(200f to 100f, 300f to 200f, 400f to 100f, 500f to 200f).forEach { (x, y) ->
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500f, 200f, 0))
        Journey.idle()
    }

    /** The list's row that shows [text]. */
    private fun row(root: View, text: String): View? {
        if (root is RecyclerView) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            return (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { Journey.texts(it).contains(text) }
        }
        return (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { row(g.getChildAt(it), text) } }
    }
}
