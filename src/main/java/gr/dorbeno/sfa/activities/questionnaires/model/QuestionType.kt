/*
 * Maps integer type codes to constants. from() returns NONE for any code with no match, such as 0
 * or 9.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

enum class QuestionType(val value: Int) {
    NONE(-1),
    TEXT(1),
    BOOLEAN(2),
    NUMERIC(3),
    DATETIME(4),
    SINGLE_SELECT(5),
    TEXT2(6),
    MULTI_SELECT(7);

    companion object {
        fun from(value: Int) =
            values().firstOrNull { it.value == value } ?: NONE
    }
}
