/*
 * Builds, on each call, a text line naming one command parameter with its passed and default
 * values.
 */
package gr.dorbeno.sfa.commands

import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter

internal class CommandFactoryCreateCommandClosure2(private val parameter: CommandParameter) : () -> String {
    override fun invoke(): String {
        return ("Param received:" + parameter.name
                + " passed: " + parameter.passedValue + " default: "
                + parameter.defaultValue)
    }
}
