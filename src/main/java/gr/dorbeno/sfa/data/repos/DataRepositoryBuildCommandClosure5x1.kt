/*
 * When invoked, formats one passed command parameter's name, text and value into a single message.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.ui.commands.PassedParamForCommand

internal class DataRepositoryBuildCommandClosure5x1(private val param: PassedParamForCommand) : () -> String {
    override fun invoke(): String {
        return "Param sent:${param.name} text: ${param.text} value: ${param.value}"
    }

}
