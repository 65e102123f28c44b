package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.ui.commands.PassedParamForCommand

/** Selects the command param named "action" (case-insensitive). */
internal object DoSignPdfFilter : (PassedParamForCommand) -> Boolean {
    /**
     * Matches "action", "ACTION" or "Action" because the comparison ignores case.
     */
    override fun invoke(param: PassedParamForCommand) = param.name.equals("action", true)
}
