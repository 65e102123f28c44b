/*
 * Links a question and an answer value to a target id. Each field must be present in the source
 * map.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.collections.opt

data class QuestionSequence (
    val questionId: String,
    val value: String,
    val targetId: String
) {


    /**
     * Any missing key throws. The message names the map's "id", which is not stored. When "id" is
     * absent, the message shows "null".
     */
    constructor(map: Map<String, String>) : this(
        questionId = map.opt("questionId") ?: throw Throwable(Localization.translate("Ακολουθία με αναγνωριστικό %s έχει μη έγκυρο questionId",  map.opt("id").toString())),
        value = map.opt("value") ?: throw Throwable(Localization.translate("Ακολουθία με αναγνωριστικό %s έχει μη έγκυρη τιμή",  map.opt("id").toString())),
        targetId = map.opt("targetId") ?: throw Throwable(Localization.translate("Ακολουθία με αναγνωριστικό %s έχει μη έγκυρο targetId",  map.opt("id").toString()))
    )

}
