/*
 * Commands for the report screen: Setup carries the report command, an optional row and a date
 * range, while the other two carry no data.
 */
package gr.dorbeno.sfa.screens.report

import gr.dorbeno.sfa.commands.appcommands.reports.ReportCommand
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.ScreenCommand

sealed class ReportScreenCommand : ScreenCommand() {
    data class Setup(
        val command: ReportCommand,
        val data: CursorRow?,
        val fromDate: String,
        val toDate: String
    ) : ReportScreenCommand()

    object ClearReport : ReportScreenCommand()
    object Finish : ReportScreenCommand()
}
