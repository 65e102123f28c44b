/*
 * Reads a flowchart definition from the item children of the XML command and turns it into a
 * FlowChartCommand. parseUINode records the latest node, edge and config elements.
 * onParsingFinished then combines them with the base parser's path, title, entities and actions.
 * createCommand works only after onParsingFinished, because command is assigned there.
 */
package gr.dorbeno.sfa.commands.parsers

import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.charts.FlowChartCommand
import gr.dorbeno.sfa.commands.appcommands.charts.FlowChartConfig
import gr.dorbeno.sfa.commands.appcommands.charts.FlowChartEdge
import gr.dorbeno.sfa.commands.appcommands.charts.FlowChartNodeInfo
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

internal class FlowChartParser : CommandParser() {

    private lateinit var command: FlowChartCommand
    /**
     * node, edge and config must each appear at least once before onParsingFinished, or reading
     * the uninitialised lateinit property throws; a repeated element replaces the earlier one.
     */
    private lateinit var node: FlowChartNodeInfo
    private lateinit var edge: FlowChartEdge
    private lateinit var config: FlowChartConfig


    override fun createCommand(): AppCommand {
        return command
    }

    @Throws(XmlPullParserException::class, IOException::class)
    override fun parseUINode(xml: XmlPullUtils) {
        xml.parseChildren("item") {
            // Reads events until the item's closing tag and passes over text and other non-start
            // events; unknown child elements are skipped whole.
            while (xml.next() != XmlPullParser.END_TAG) {
                if (xml.getEventType() != XmlPullParser.START_TAG) continue
                when (xml.getName()) {
                    "node" -> {
                        node = FlowChartNodeInfo(xml)
                        xml.next()
                    }

                    "edge" -> {
                        edge = FlowChartEdge(xml)
                        xml.next()
                    }

                    "config" -> {
                        config = FlowChartConfig(xml)
                        xml.next()
                    }

                    else -> xml.skip()
                }
            }
        }
    }

    override fun onParsingFinished() {
        super.onParsingFinished()
        command = FlowChartCommand(
            mCommandPath,
            getCommandAttributeValue("title") ?: "",
            mEntities,
            edge,
            config,
            node,
            mCommandActions
        )
    }
}
