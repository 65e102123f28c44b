/*
 * Commands the questions view model sends its screen: signal readiness, or ask for a date for one
 * question.
 */
package gr.dorbeno.sfa.activities.questionnaires.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

import java.util.Calendar

sealed class QuestionScreenCommand : ScreenCommand() {
    object NotifyReady : QuestionScreenCommand()
    data class GetNewDate(val questionId: String, val original: Calendar?) : QuestionScreenCommand()
}
