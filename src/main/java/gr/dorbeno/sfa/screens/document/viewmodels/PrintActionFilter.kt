/*
 * Predicate that matches a command parameter named "action", in any letter case.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.ui.commands.PassedParamForCommand

private object PrintActionFilter : (PassedParamForCommand) -> Boolean {
    override fun invoke(param: PassedParamForCommand): Boolean {
        return param.name.equals("action", ignoreCase = true)
    }
}
