/*
 * Commands a report screen can issue: finish or clear report.
 */
package gr.dorbeno.sfa.activities.reports.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

sealed class ReportScreenCommand : ScreenCommand() {

    object Finish : ReportScreenCommand()

    object ClearReport : ReportScreenCommand()
}
