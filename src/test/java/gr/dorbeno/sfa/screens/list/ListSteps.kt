package gr.dorbeno.sfa.screens.list

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Steps on a list screen: open it from the drawer, find its row with a text, the fields of a view. */
object ListSteps {

    fun open(main: MainActivity, header: String, title: String, shows: String? = null): ListScreen {
        Journey.menu(main, header, title)
        val list = Journey.next(main, ListScreen::class.java)
        if (shows != null) Journey.waitFor("the list shows $shows") { Journey.texts(list.window.decorView).contains(shows) }
        return list
    }

    /** Types [text] in the list's search dialog, as a user does; the search runs once the input has been idle for a second. */
    fun search(list: ListScreen, text: String) {
        shadowOf(list).clickMenuItem(R.id.action_dashlistitem_search)
        Journey.idle()
        val search = list.supportFragmentManager.findFragmentByTag("SearchDialogFragment") as DialogFragment
        edits(search.dialog!!.window!!.decorView).first().setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The list's row (the recycler view's child) that shows [text]. */
    fun row(list: ListScreen, text: String): View {
        val root = Journey.laidOut(list.window.decorView)
        fun rows(v: View): List<View> = if (v is RecyclerView) (0 until v.childCount).map { v.getChildAt(it) }
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { rows(g.getChildAt(it)) } } ?: listOf()
        return rows(root).first { Journey.texts(it).contains(text) }
    }

    fun edits(v: View): List<EditText> = if (v is EditText) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } } ?: listOf()

    fun <T : View> find(v: View, cls: Class<T>, text: String? = null): T? {
        if (cls.isInstance(v) && (text == null || Journey.texts(v).contains(text))) return cls.cast(v)
        return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls, text) } }
    }
}
