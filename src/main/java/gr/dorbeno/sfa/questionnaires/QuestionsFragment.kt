/*
 * Shows the questions of one questionnaire as a column of card views. createQuestions reads the
 * rows of QuestQuestions for mQuestionnaireID in OrderNo order, builds a view for each row and
 * indexes the views by question id in mQuestionViews. getAnswer, setAnswer, setReadOnly and
 * getValuesSnapshot all work through that map. The instance is retained, so onDestroyView copies
 * the answer values out and the next onCreateView puts them back into the rebuilt views.
 */
package gr.dorbeno.sfa.questionnaires

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.material.tabs.TabLayout

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.questionnaires.views.QuestionCardView
import gr.dorbeno.sfa.ui.base.BaseFragment
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class QuestionsFragment : BaseFragment() {

    lateinit var mQuestionnaireID: String
    private lateinit var mTabs: TabLayout
    var mView: View? = null
    private var sections = ArrayList<Section>()
    /**
     * Maps question id to its card. It is cleared and refilled on each createQuestions, and it
     * holds only questions for which the factory returned a view.
     */
    private val mQuestionViews = hashMapOf<String, QuestionCardView>()
    /**
     * Non-null only between onDestroyView and the next onCreateView.
     */
    private var mSavedAnswers: Map<String, Any?>? = null
    /**
     * Stays null until setReadOnly is called. After a rebuild it overrides the read-only flag
     * taken from arguments.
     */
    private var mReadOnly: Boolean? = null

    companion object {
        private const val PARAM_QUEST_ID = "PARAM_QUEST_ID"
        private const val PARAM_READ_ONLY = "PARAM_READ_ONLY"

        /**
         * readOnly goes into arguments, and createQuestions reads it again on every rebuild.
         */
        fun newInstance(contextRow: CursorRow?, questionnaireID: String, readOnly: Boolean = false) =
            QuestionsFragment().apply {
                arguments = Bundle().apply {
                    putString(PARAM_QUEST_ID, questionnaireID)
                    putBoolean(PARAM_READ_ONLY, readOnly)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the fragment instance (and its answers) when changing from landscape to portrait or vice versa
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is rebuilt for each new activity and the kept answers are put back; arguments
        // are read only once per retained instance; notifyReady still runs on every call.
        if (null == mView) {
            mView = inflater.inflate(R.layout.activity_questionnaire_sections_layout, container, false)
            // Skipped once the id is set, so an id passed to recreate() is not replaced by the
            // argument when the view is rebuilt.
            if (!this::mQuestionnaireID.isInitialized)
                getParams()
            setup()
            // Must run after setup, because setAnswer silently ignores ids that have no view in
            // mQuestionViews yet.
            mSavedAnswers?.forEach { (id, value) -> setAnswer(id, value) }
            mSavedAnswers = null
            mReadOnly?.let { setReadOnly(it) }
        }
        notifyReady()

        return mView
    }

    override fun onDestroyView() {
        // The views belong to the current activity; keep only the answer values.
        mSavedAnswers = mQuestionViews.mapValues { it.value.answer }
        mView = null
        super.onDestroyView()
    }

    private fun getParams() {
        arguments?.let {
            if (it.containsKey(PARAM_QUEST_ID))
                // The !! throws if the key is present but holds null.
                mQuestionnaireID =  it.getString(PARAM_QUEST_ID)!!
        }
    }

    fun setup() {
        sections = createSections()
        setUpTabs()
    }

    /**
     * Needs an existing view, because createQuestions dereferences mView.
     */
    fun recreate(newQuestionnaireID: String) {
        mQuestionnaireID = newQuestionnaireID
        setup()
    }

    private fun createSections(): ArrayList<Section> {
        val sec = arrayListOf<Section>()
        val qs = createQuestions()
        sec.add(Section("Section 1", qs))
        return sec
    }

    private fun createQuestions(): ArrayList<QuestionDBInfo> {
        var con: MainDBHelper? = null
        var db: SQLiteDatabase? = null
        var c: Cursor? = null
        val qs = ArrayList<QuestionDBInfo>()
        try {
            con = SFA.getDBHelper()
            db = con.readableDatabase
            // If the query or a row fails, the error is reported and views are still built for the
            // rows read before the failure, possibly none.
            c = db!!.rawQuery("SELECT * FROM QuestQuestions WHERE QuestionnaireId=? ORDER BY OrderNo", arrayOf(mQuestionnaireID))
            while (c!!.moveToNext()) {
                val row = CursorUtils.getRow(c)
                qs.add(QuestionDBInfo(db, row))
            }

        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        } finally {
            c?.close()
            db?.close()
            con?.close()
        }
        val questionsParent = mView!!.findViewById<LinearLayout>(R.id.questionnaire_questions)
        mQuestionViews.clear()
        questionsParent.removeAllViews()
        // Applied to each new card here; a later setReadOnly or the mReadOnly replay can change
        // it.
        val bReadOnly = arguments?.getBoolean(PARAM_READ_ONLY, false) ?: false
        qs.forEach {
            // When the factory returns null, the question still appears in getQuestions but has no
            // view, so getAnswer returns null for it.
            val qv = QuestionsFactory.createQuestionView(context, it)
            qv?.let { v ->
                questionsParent.addView(v)
                v.setReadOnly(bReadOnly)
                mQuestionViews[it.id]=v
            }
        }
        return qs
    }

    private fun setUpTabs() {
        mTabs = mView?.findViewById<View>(R.id.questionnaire_sections_tab_layout) as TabLayout
        sections.forEach {
            val tab = mTabs.newTab()
            // The tag is the section's position in the list; indexOf returns the first matching
            // section.
            tab.tag = sections.indexOf(it)
            tab.text = it.getTitle()
            mTabs.addTab(tab)
        }

        // createSections always builds exactly one section, so the tab strip is hidden.
        if (sections.size == 1)
            mTabs.visibility = View.GONE
    }

    fun getQuestions(): ArrayList<QuestionDBInfo> {
        return if (sections.size > 0) {
            sections[0].getQuestions()
        } else {
            ArrayList()
        }
    }

    fun getAnswer(questionID: String): Any? {
        return mQuestionViews.get(questionID)?.answer
    }

    /**
     * Returns null when the id has no view, and Unit when the answer was set.
     */
    fun setAnswer(questionID: String, answerValue: Any?): Unit? {
        return mQuestionViews.get(questionID)?.let { it.answer = answerValue }
    }

    fun setReadOnly(readOnly: Boolean) {
        mReadOnly = readOnly
        mQuestionViews.values.forEach{ qv->
            qv.setReadOnly(readOnly)
        }
    }

    /**
     * Holds only questions that have a view, keyed by question id.
     */
    fun getValuesSnapshot(): QuestionnaireValuesSnapshot {
        val resultSnap = QuestionnaireValuesSnapshot()
        resultSnap.questionnaireID = mQuestionnaireID
        mQuestionViews.forEach { entry->
            val key = entry.key
            val qv = entry.value
            resultSnap.putAnswerValue(key, qv.answer)
        }
        return resultSnap
    }
}
