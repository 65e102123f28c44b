/*
 * Holds one questionnaire answer option as a title and a value.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

import gr.dorbeno.sfa.utils.collections.opt

data class AnswerOption(val title: String, val value: String) {

    /**
     * Throws when opt yields null for either the title or the value key.
     */
    constructor(map: Map<String, String>) :
            this(map.opt<String>("title")
                    ?: throw Throwable("Invalid value for option title from $map"),
                    map.opt<String>("value")
                            ?: throw Throwable("Invalid value for option value from $map"))
}
