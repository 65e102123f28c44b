/*
 * Sets a DataEntity's description for a contact answer to the question text, a colon and the
 * answer value, read from the main database by ContactAnswerId. The description is written after
 * the database is closed and falls back to an empty string when the query fails or finds no row.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class ContactAnswerProcessor : DataEntityProcessor {

    override fun processEntity(context: Context, entity: DataEntity) {
        var mainHelper: MainDBHelper? = null
        var mainDB: SQLiteDatabase? = null
        var mainCur: Cursor? = null
        var descr: String? = null

        try {
            mainHelper = SFA.getDBHelper()
            mainDB = mainHelper!!.readableDatabase

            // coalesce keeps a missing answer from turning the result NULL: question "Rating" with
            // answer "5" gives "Rating:5", and with a NULL answer gives "Rating:". The inner join
            // returns no row when the question is missing.
            val query = " SELECT q.Description || ':' || coalesce(ca.AnswerValue,'') " +
                    "              FROM ContactAnswers ca " +
                    "              JOIN QuestQuestions q " +
                    "                ON ca.QuestionId = q.QuestQuestionId " +
                    "             WHERE ca.ContactAnswerId = ?"

            mainCur = mainDB!!.rawQuery(query, arrayOf<String>(entity.id))

            if (mainCur!!.moveToFirst()) {
                descr = mainCur.getString(0)
            }
        } catch (e: Exception) {
            // Errors are reported rather than thrown, leaving descr null.
            ErrorReporter.reportError(e)
        } finally {
            if (mainCur != null) mainCur!!.close()
            if (mainDB != null) mainDB!!.close()
            if (mainHelper != null) mainHelper!!.close()
        }
        // Written after the finally block; a null descr becomes an empty string, replacing any
        // earlier description.
        entity.description = descr ?: ""
    }
}
