/*
 * Builds one questionnaire question from a cursor row, reading its id, description, order number
 * and answer type. For combo questions the constructor also queries the open database for the
 * answer group's title and its ordered answer options.
 */
package gr.dorbeno.sfa.questionnaires

import android.database.sqlite.SQLiteDatabase

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.ui.utils.getString
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class QuestionDBInfo {

    val id: String
    val description: String
    val orderNo: Int
    val type: QuestionType
    /**
     * Filled only for COMBO questions, in the OrderNo order of the answer list.
     */
    val groupOptions = ArrayList<QuestionnaireAnswerOption>()
    var groupTitle: String? = null

    constructor(db: SQLiteDatabase, contextRow: CursorRow) {
        // Missing text columns default to an empty string, so id and description are never null.
        id = contextRow.getString("QuestQuestionId", "")
        description = contextRow.getString("Description", "")
        orderNo = contextRow.getInt("OrderNo")

        type = QuestionType.from(contextRow.getInt("AnswerType"))
        // Other types skip the queries, leaving groupOptions empty and groupTitle null.
        if (type == QuestionType.COMBO) {
            val groupId = contextRow.getString("AnswerGroupID", "")
            getOptions(db, groupId)
        }
    }

    // Loads the answer group's title and its answer options
    private fun getOptions(db: SQLiteDatabase, groupID: String) {
        // Doubling single quotes lets the id sit inside the SQL string literal; the options query
        // binds it as a parameter instead.
        val escapedGroupID = groupID.replace("'", "''")
        groupTitle = SingleLineQueryResult()
                .executeQueryWithOpenedDB(db, "" +
                        "SELECT Description\n" +
                        "FROM QuestionnaireAnswerGroups grp\n" +
                        "WHERE grp.QuestionnaireAnswerGroupId='$escapedGroupID'", "Description")
                .string
        // Any failure in the options query is passed to ErrorReporter and not rethrown, so the
        // question is still built with whatever options were added.
        try {
            val cursor = db.rawQuery("" +
                    "SELECT ans.*\n" +
                    "FROM QuestionnaireAnswerList ans\n" +
                    "WHERE ans.AnswerTypeId=?\n" +
                    "ORDER BY ans.OrderNo", listOf(groupID).toTypedArray())
            cursor?.apply {
                while (moveToNext()) {
                    // The option's title comes from AnswerValue and its value from
                    // QuestionnaireAnswerListId.
                    groupOptions.add(QuestionnaireAnswerOption(getString("AnswerValue"), getString("QuestionnaireAnswerListId")))
                }
                this.close()
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }
}
