package gr.dorbeno.sfa.screens.document

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.document.fragments.DocumentListFragment
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A user's steps on a document screen: pick a header value, an options-menu action, a dialog's answer, add items. */
object DocumentSteps {

    /** Taps the button [text] of the screen's dialog once it shows. */
    fun answer(screen: AppCompatActivity, text: String) {
        var button: View? = null
        Journey.waitFor("a dialog offers $text") {
            button = dialogs(screen).flatMap { views(it) }.firstOrNull { it is Button && it.text.toString() == text }
            button != null
        }
        button!!.performClick()
        Journey.idle()
    }

    /** The error reports that the app sends from now on, as its screens receive them (on the main looper). */
    fun reports(): List<String?> = mutableListOf<String?>().also { reported ->
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { reported += intent.getStringExtra(ErrorReporter.ERROR_MESSAGE_EXTRA) }
        }, IntentFilter(ErrorReporter.ERROR_REPORT_LOCAL_INTENT))
    }

    /** The views of the screen's showing dialogs. */
    fun dialogs(screen: AppCompatActivity): List<View> =
        screen.supportFragmentManager.fragments.mapNotNull { (it as? DialogFragment)?.dialog?.takeIf { d -> d.isShowing }?.window?.decorView }

    /** The screen's texts, its dialogs' texts and its latest toast. */
    fun shown(screen: AppCompatActivity): List<String> = Journey.texts(screen.window.decorView) +
        dialogs(screen).flatMap { Journey.texts(it) } +
        listOfNotNull(ShadowToast.getTextOfLatestToast()?.toString(), (ShadowDialog.getLatestDialog())?.window?.decorView?.let { Journey.texts(it).joinToString(" ") })

    fun rows(sql: String) = runBlocking { SFAApplication.dm.loadQuery(sql) }.getOrThrow

    fun texts(sql: String) = rows(sql).map { r -> r.mapValues { it.value.toString() } }

    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /** Taps the combo field [name] and picks [text] in its search dialog, as a user does. */
    fun choose(screen: Activity, name: String, text: String) {
        var combo: ComboItemWidget? = null
        Journey.waitFor("the field $name shows") {
            combo = views(screen.window.decorView).filterIsInstance<ComboItemWidget>().firstOrNull { it.definition?.name == name }
            combo != null && combo!!.mSpinner.adapter?.count ?: 0 > 1
        }
        // the field takes no tap while the form still loads, as a user sees and taps again
        var found: ListView? = null
        var last = 0L
        Journey.waitFor("the $name list shows") {
            found = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { views(it.window!!.decorView) }.filterIsInstance<ListView>().lastOrNull()
            if (found == null && System.currentTimeMillis() - last > 1000) {
                last = System.currentTimeMillis()
                val now = SystemClock.uptimeMillis()
                combo!!.mSpinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
            }
            found != null
        }
        val list = found!!
        Journey.laidOut(list)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        Journey.waitFor("$name is $text") { Journey.laidOut(screen.window.decorView); combo!!.value?.toString()?.isNotEmpty() == true }
    }

    /** The options menu's action [title]. */
    fun action(doc: DocumentScreen, title: String) {
        Journey.waitFor("the document is done loading") { doc.vm.loading.value != true }
        shadowOf(doc).clickMenuItem(doc.vm.document.actions.first { it.title == title }.id)
        Journey.idle()
    }

    /** Add items: "+1" on each named item of the pick list, then back to the document with them. */
    fun addItems(doc: DocumentScreen, vararg items: String) {
        action(doc, "Add items")
        val pick = Journey.next(doc, ListScreen::class.java)
        val list = views(pick.window.decorView).filterIsInstance<RecyclerView>().first()
        for (item in items) {
            Journey.waitFor("the pick list shows $item") { Journey.laidOut(list); (0 until list.childCount).any { Journey.texts(list.getChildAt(it)).contains(item) } }
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { Journey.texts(it).contains(item) }
            views(row).filterIsInstance<TextView>().first { it.text.toString() == "+1" }.performClick()
            Journey.idle()
        }
        pick.onBackPressed()
        Journey.idle()
        shadowOf(doc).receiveResult(pick.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        Journey.back(pick, doc)
    }

    /** The document's lines list. */
    fun lines(doc: DocumentScreen): RecyclerView =
        views(doc.supportFragmentManager.fragments.first { it is DocumentListFragment }.requireView()).filterIsInstance<RecyclerView>().first()

    /** On the lines tab, taps the first number of [item]'s line and enters [text] in the number dialog it opens. */
    fun enter(doc: DocumentScreen, item: String, text: String) {
        doc.findViewById<TabLayout>(R.id.document_screen_tabs)!!.getTabAt(1)!!.select()
        val lines = lines(doc)
        Journey.waitFor("the line shows") { Journey.laidOut(lines); (0 until lines.childCount).any { Journey.texts(lines.getChildAt(it)).contains(item) } }
        val row = (0 until lines.childCount).map { lines.getChildAt(it) }.first { Journey.texts(it).contains(item) }
        enter(doc, views(row).filterIsInstance<TextView>().first { it.text.toString().toDoubleOrNull() != null }, "numberPicker", text)
    }

    /** Taps [field] of a line and enters [text] in the value dialog it opens (fragment tag [tag]). */
    fun enter(doc: DocumentScreen, field: View, tag: String, text: String) {
        val now = SystemClock.uptimeMillis()
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Journey.waitFor("the $tag dialog shows") { (doc.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        val dialog = (doc.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        ListSteps.edits(dialog.window!!.decorView).first().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Journey.idle()
    }
}
