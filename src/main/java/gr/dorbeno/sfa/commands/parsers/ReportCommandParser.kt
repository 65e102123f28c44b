/*
 * Collects a report's path, PDF flag and name/value parameters from item elements, and builds a
 * ReportCommand from them once parsing ends.
 */
package gr.dorbeno.sfa.commands.parsers

import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.reports.ReportCommand
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

internal class ReportCommandParser : CommandParser() {
    private var path = ""
    private var pdf = false

    private val params: MutableList<Pair<String, String>> = mutableListOf()

    private lateinit var command: ReportCommand

    override fun createCommand(): AppCommand {
        return command
    }

    @Throws(XmlPullParserException::class, IOException::class)
    override fun parseUINode(xml: XmlPullUtils) {
        xml.parseChildren("item") {
            // Each item overwrites path and pdf, so the last item wins, while params accumulate
            // across all items.
            path = getAttributeValue("report-path") ?: ""
            pdf = getBoolAttributeValue("pdf")
            xml.parseChildren("param") {
                (getAttributeValue("name") to (getAttributeValue("value")
                    ?: "")).run {
                    first?.let { nonNullName ->
                        params.add(nonNullName to second)
                    }
                }
                next()
            }
        }
    }

    override fun onParsingFinished() {
        super.onParsingFinished()
        command = ReportCommand(
            path = mCommandPath,
            reportPath = path,
            title = getCommandAttributeValue("title"),
            entity = mEntities?.firstOrNull(),
            pdf = pdf,
            params = params,
            actions = mCommandActions
        ).apply {
            commandParams = mCommandParameters
        }
    }
}
