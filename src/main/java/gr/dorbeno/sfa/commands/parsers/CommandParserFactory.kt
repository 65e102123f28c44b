/*
 * Maps a command type string to a new parser instance, and returns null for a null, blank or
 * unrecognised type.
 */
package gr.dorbeno.sfa.commands.parsers

import gr.dorbeno.sfa.commands.parsers.list.ListCommandParser
import gr.dorbeno.sfa.utils.toLower

internal object CommandParserFactory {
    fun getCommandParser(type: String?): CommandParser? {
        var parser: CommandParser? = null
        if (type?.isNotBlank() == true) {
            // Both the input and the camel-case literals pass through toLower, so matching does
            // not depend on the caller's casing; for example "DetailsForm" and "details" both
            // yield a DetailsCommandParser.
            when (type.toLower()) {
                "list" -> parser = ListCommandParser()
                "details" -> parser = DetailsCommandParser()
                "detailsForm".toLower() -> parser = DetailsCommandParser()
                "document" -> parser = NewDocumentCommandParser()
                "dashboard" -> parser = DashboardCommandParser()
                "report" -> parser = ReportCommandParser()
                "flowchart" -> parser = FlowChartParser()
                "webBoard".toLower() -> parser = WebBoardCommandParser()
                "mainScreen".toLower() -> parser = MainScreenCommandParser()
                "dynamicViews".toLower() -> parser = DynamicViewsCommandParser()
                "question" -> parser = QuestionnaireCommandParser()
            }
        }
        return parser
    }
}
