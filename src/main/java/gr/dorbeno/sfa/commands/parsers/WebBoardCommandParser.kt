/*
 * Builds a WebBoardCommand whose URL and request parameters come from item elements. The command
 * is created in onParsingStarted, which must run before parseUINode fills it in. onParsingFinished
 * then adds the title, entity, command parameters and actions.
 */
package gr.dorbeno.sfa.commands.parsers

import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.webboards.WebBoardCommand
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

internal class WebBoardCommandParser : CommandParser() {

    private lateinit var command: WebBoardCommand

    override fun createCommand(): AppCommand {
        return command
    }

    override fun onParsingStarted() {
        super.onParsingStarted()
        command = WebBoardCommand(mCommandPath)
    }

    @Throws(XmlPullParserException::class, IOException::class)
    override fun parseUINode(xml: XmlPullUtils) {
        xml.parseChildren("item") {
            // An item without a url attribute throws here through the non-null assertion; with
            // several items, the last url is kept.
            command.url = getAttributeValue("url")!!
            parseChildren("param") {
                val name = getAttributeValue("name")
                val value = getAttributeValue("value")
                // Params without a name are skipped; a missing value is stored as "". A repeated
                // name keeps its last value.
                name?.let { command.requestParams[it] = value ?: "" }
                next()
            }
        }
    }

    override fun onParsingFinished() {
        super.onParsingFinished()
        command.commandParams = mCommandParameters
        processAttributes()
        command.actions.addAll(mCommandActions)
    }

    private fun processAttributes() {
        with(command) {
            title = getCommandAttributeValue("title")
            // Only the first entity is used; with no entities, entityParam is not assigned here.
            if (mEntities.isNotEmpty()) {
                entityParam = mEntities[0]
            }
        }
    }
}
