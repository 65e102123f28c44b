/*
 * Holds one selectable answer, pairing its displayed title with its stored value.
 */
package gr.dorbeno.sfa.questionnaires

class QuestionnaireAnswerOption(val title: String?, val value: String?) {

}
