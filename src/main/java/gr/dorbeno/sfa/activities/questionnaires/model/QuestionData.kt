/*
 * Holds one questionnaire question, built from a string map of fields. The type is read from an
 * integer code, and the required flag from "IsRequired". The options list stays empty unless a
 * caller passes it in directly.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.collections.opt
import kotlin.text.toIntOrNull

data class QuestionData (
    val id: String,
    val description: String,
    val orderNo: Int,
    val type: QuestionType,
    val groupTitle: String? = null,
    val options: List<QuestionOptionData> = emptyList(),
    val isRequired: Boolean = false,
    val pagingGroupId: String? = null, // QuestPagingGroupId
    val pagingGroupTitle: String? = null // pagingGroupTitle
) {

    /**
     * Throws a Throwable with a localized message when "questionId" is missing or "questionNumber"
     * is not an integer, so "abc" fails. A missing or unknown type code becomes NONE. isRequired
     * is true only for exactly "1", so "true" and "2" give false. Key case differs between fields.
     */
    constructor(map: Map<String, String>) : this(
        id = map.opt("questionId") ?: throw Throwable(Localization.translate("Δεν βρέθηκε αναγνωριστικό ερώτησης για την ερώτηση")),
        description = map.opt("questionTitle") ?: "",
        orderNo = map.opt("questionNumber")?.toIntOrNull() ?: throw Throwable(Localization.translate("Μη έγκυρος αριθμός σειράς %s για την ερώτηση %s", map.opt("questionNumber").toString(), map.opt("questionId").toString())),
        type = QuestionType.from(map.opt("questionType")?.toIntOrNull() ?: -1),
        groupTitle = map.opt("groupTitle"),
        isRequired = map.opt("IsRequired")?.toIntOrNull() == 1,
        pagingGroupId = map.opt("QuestPagingGroupId"),
        pagingGroupTitle = map.opt("pagingGroupTitle")
    )
}
