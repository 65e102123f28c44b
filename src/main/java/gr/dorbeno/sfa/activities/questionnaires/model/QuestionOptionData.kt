/*
 * Holds one selectable option of a question, built from a map entry.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.collections.opt

data class QuestionOptionData(
    val title : String,
    val value : String

) {

    /**
     * Throws when "title" or "value" is absent. The localized message includes the whole map to
     * aid tracing.
     */
    constructor(map: Map<String, String>) : this(
        title = map.opt("title") ?: throw Throwable(Localization.translate("Μη έγκυρη τιμή για την επιλογή τίτλου από %s", map.toString())),
        value = map.opt("value") ?: throw Throwable(Localization.translate("Μη έγκυρη τιμή για την επιλογή value από %s", map.toString())),
    )
}
