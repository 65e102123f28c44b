/*
 * Maps stored answer-type integers to question kinds; from returns NONE for unknown numbers such
 * as 0.
 */
package gr.dorbeno.sfa.questionnaires

enum class QuestionType(val value: Int) {
    NONE(-1),
    TEXT(1),
    BOOLEAN(2),
    NUMERIC(3),
    DATETIME(4),
    COMBO(5),
    TEXT2(6);

    companion object {
        infix fun from(value: Int) =
                values().firstOrNull { it.value == value } ?: NONE
    }
}
