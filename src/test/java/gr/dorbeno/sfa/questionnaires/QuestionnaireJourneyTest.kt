/*
 * Drives the questionnaire screen the way a user does and checks what lands in the ContactAnswers
 * table and, after an upload, on the test server. open picks the questionnaire on the first tab
 * and waits for the questions tab's seven rows. row scrolls the list until a question's row is
 * laid out, and type and chip act on that row. save uses the screen's menu and its dialog. answers
 * and scalar block on the local database to read results back, and the two find extensions search
 * view trees depth-first. Each test calls open first, then answers questions, then saves.
 */
package gr.dorbeno.sfa.questionnaires

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.appcommands.QuestionnaireCommand
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A questionnaire from the drawer, its questions answered through their widgets and saved as ContactAnswers; the answers uploaded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class QuestionnaireJourneyTest : JobStart() {

    /**
     * Answers one question of each widget kind, then saves and uploads. The expected map is keyed
     * by question description, and its seven entries match the seven rows that open waits for.
     */
    @Test
    fun answersOfEachQuestionTypeAreSavedAndUploaded() {
        val main = signedIn()
        val screen = open(main)
        type(screen, "Store manager", "Maria")
        (row(screen, "Coffee on display") as ViewGroup).find<SwitchCompat>()!!.performClick()
        type(screen, "Facings", "12")
        (row(screen, "Last delivery") as ViewGroup).find<com.google.android.material.button.MaterialButton>()!!.performClick()
        // Tapping the date row's button opens a DatePickerDialog. The wait keeps the next line
        // from casting an older dialog.
        Journey.waitFor("the date picker shows") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2026, 2, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        chip(screen, "Shelf space", "Large")
        type(screen, "Remarks", "Busy corner")
        // Two chips of one multi-choice question are tapped in turn. The answer keeps both,
        // comma-joined in click order: "S,L".
        chip(screen, "Shelves used", "Small")
        chip(screen, "Shelves used", "Large")
        save(screen)
        // The save finishes asynchronously, so the test polls until all seven rows are written
        // before comparing their contents.
        Journey.waitFor("the answers are saved") { answers().size == 7 }
        assertEquals(mapOf("Store manager" to "Maria", "Coffee on display" to "1", "Facings" to "12", "Last delivery" to "2026-03-05",
            "Shelf space" to "L", "Remarks" to "Busy corner", "Shelves used" to "S,L"), answers())

        // the sync dashboard's upload sends the questionnaire's activity with its result, and the answers
        Journey.back(screen, main)
        // The upload runs from the screen that Journey.upload returns, and backing out of it leads
        // to main again.
        Journey.back(Journey.upload(main), main)
        // The test server writes each uploaded table as a JSON file in its data directory's tables
        // folder.
        val tables = File(server.dataDir(), "tables")
        // The uploaded activity results must hold the ResultId that the answers point to, which
        // ties the answers to their activity.
        assertTrue(File(tables, "ActivityResults.json").readText().contains(scalar("select ResultId from ContactAnswers")))
        assertTrue(File(tables, "ContactAnswers.json").readText().let { it.contains("Busy corner") && it.contains("Maria") })
        // group_concat of the distinct statuses gives a single value only when every answer row
        // shares it. So "6" here means all rows carry that status after the upload.
        assertEquals("6", scalar("select group_concat(distinct RecordStatus) from ContactAnswers"))
    }

    @Test
    fun aRequiredQuestionLeftEmptyIsRefused() {
        // Only one question is answered, so the others, a required one among them, stay empty.
        val screen = open()
        type(screen, "Facings", "3")
        save(screen)
        // The expected toast is looked up through the same Localization the app uses, so the
        // comparison holds for whatever text the translations give.
        val message = Localization.translate("Παρακαλώ συμπληρώστε όλα τα υποχρεωτικά πεδία")
        Journey.waitFor("the required answer's message shows") { ShadowToast.getTextOfLatestToast()?.toString() == message }
        // A refused save writes no answers.
        assertEquals(0, answers().size)
    }

    /** Drawer → New questionnaire, the questionnaire chosen on the first tab as a user picks it, then the questions tab. */
    private fun open(main: MainActivity = signedIn()): QuestionnaireScreen {
        Journey.menu(main, "Questionnaires", "New questionnaire")
        val screen = Journey.next(main, QuestionnaireScreen::class.java)
        var combo: ComboItemWidget? = null
        // The combo is matched by its definition name "questGID". waitFor retries because the
        // field may not exist yet when the screen starts.
        Journey.waitFor("the questionnaire field shows") { combo = screen.window.decorView.find<ComboItemWidget> { it.definition?.name == "questGID" }; combo != null }
        val spinner = combo!!.mSpinner
        val t = SystemClock.uptimeMillis()
        // A single ACTION_UP touch opens the spinner's choices, which the next line takes from the
        // latest dialog as an AlertDialog with a ListView.
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.find<ListView>()!!
        // The item is picked by its label. first throws if no questionnaire with that label is
        // offered.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Store check" }
        // performItemClick needs a view for the position, so the adapter builds one without a view
        // to reuse.
        list.performItemClick(list.adapter.getView(at, null, list), at, at.toLong())
        // Tab index 1 is the second tab, the one holding the question list.
        screen.findViewById<TabLayout>(R.id.quest_screen_tabs)!!.getTabAt(1)!!.select()
        Journey.waitFor("the questions show") { questions(screen)?.adapter?.itemCount == 7 }
        return screen
    }

    /**
     * Returns null until the questions RecyclerView is in the window, which lets the callers'
     * waits keep polling.
     */
    private fun questions(screen: QuestionnaireScreen) = screen.window.decorView.find<RecyclerView> { it.id == R.id.questions_list }

    /** The question's row, scrolled into view. */
    private fun row(screen: QuestionnaireScreen, title: String): View {
        val list = questions(screen)!!
        var found: View? = null
        Journey.waitFor("the question $title shows") {
            // A RecyclerView holds views only for rows near the screen. So each position is
            // scrolled to and laid out before its children are searched.
            for (i in 0 until list.adapter!!.itemCount) {
                list.scrollToPosition(i)
                Journey.laidOut(list)
                // A row matches when any of its texts equals the title, or when a TextInputLayout
                // inside it carries the title as its hint.
                found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r ->
                    Journey.texts(r).contains(title) || (r as ViewGroup).find<TextInputLayout> { e -> e.hint?.toString() == title } != null
                }
                if (found != null) break
            }
            found != null
        }
        return found!!
    }

    /** Types into the question's field as a user does (only an enabled field takes input): focus in, text, focus out. */
    private fun type(screen: QuestionnaireScreen, title: String, text: String) {
        // Takes the row's first EditText in depth-first order.
        val edit = (row(screen, title) as ViewGroup).find<EditText>()!!
        // Asserting first makes a disabled field fail with its title, rather than have its text
        // silently ignored.
        assertTrue("$title takes input", edit.isEnabled)
        edit.requestFocus()
        edit.setText(text)
        edit.clearFocus()
        // idle runs the pending main-looper work, so whatever the focus change triggers finishes
        // before the next step.
        Journey.idle()
    }

    private fun chip(screen: QuestionnaireScreen, title: String, option: String) {
        (row(screen, title) as ViewGroup).find<Chip> { it.text.toString() == option }!!.performClick()
        Journey.idle()
    }

    /** The screen's Save, then the dialog's plain save (the other button also completes the task). */
    private fun save(screen: QuestionnaireScreen) {
        // The Save item's menu id comes from the QuestionnaireCommand the screen was started with,
        // taken from the action whose command is "SAVE".
        val command = screen.intent.getParcelableExtra<QuestionnaireCommand>(QuestionnaireScreen.PARAM_COMMAND)!!
        shadowOf(screen).clickMenuItem(command.actions.first { it.command == "SAVE" }.id)
        Journey.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Journey.idle()
    }

    /**
     * Blocks on the database call. getOrThrow rethrows its failure, and !! fails on a null value.
     */
    private fun scalar(sql: String) = runBlocking { SFAApplication.dm.loadScalar(sql).getOrThrow }!!

    private fun answers(): Map<String, String> = runBlocking {
        // Joins each answer to its question. The date value wins over the plain value, and a row
        // with neither maps to an empty string. associate keeps the last row when a description
        // repeats.
        SFAApplication.dm.loadQuery("select q.Description, ifnull(ifnull(a.AnserDateValue, a.AnswerValue), '') value from ContactAnswers a " +
            "join QuestQuestions q on q.QuestQuestionId = a.QuestionId").getOrThrow
    }.associate { it["Description"]!! to it["value"]!! }

    /**
     * A reified overload, so callers can write find<Chip>(). The default match accepts any view of
     * the type.
     */
    private inline fun <reified T : View> View.find(noinline match: (T) -> Boolean = { true }): T? = find(T::class.java, match)

    /**
     * A pre-order search: the view itself is tested first, then each child's subtree in order. It
     * returns the first match, or null when none matches.
     */
    private fun <T : View> View.find(cls: Class<T>, match: (T) -> Boolean): T? {
        if (cls.isInstance(this) && match(cls.cast(this))) return cls.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(cls, match)?.let { return it }
        return null
    }
}
