/*
 * Builds a MapTab from a details XML string. A DefaultCommandParser reads the command element,
 * whose attributes give the title, the latitude and longitude column names and the list layout. A
 * ViewEntity built from the entity attribute gives the query and the key column. Every call
 * creates its own parsers and getInstance returns a new MapParser each time, so calls share no
 * state.
 */
package gr.dorbeno.sfa.commands.parsers.subviews;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab;
import gr.dorbeno.sfa.commands.parsers.DefaultCommandParser;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.query.QueryParts;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.xmlpull.v1.XmlPullParserException;

public class MapParser {

    public static MapParser getInstance() {
        return new MapParser();
    }

    public MapTab parse(String detailsXml) throws XPathExpressionException, IOException, XmlPullParserException {

        XmlPullUtils puller = new XmlPullUtils();
        // The puller must be given the XML before the command parser reads from it.
        puller.createParser(detailsXml);

        DefaultCommandParser commandParser = new DefaultCommandParser();
        commandParser.parse(puller, null, null);
        String title = commandParser.getCommandAttributeValue("title");
        String latitudeColumn = commandParser.getCommandAttributeValue("latitude-column");
        String longitudeColumn = commandParser.getCommandAttributeValue("longitude-column");
        String layout = commandParser.getCommandAttributeValue("list-layout");

        ViewEntity viewEntity = new ViewEntity(commandParser.getCommandAttribute("entity"));
        ViewEntity.QueryInfo qi = viewEntity.getQueryInfo();
        // With no query info the tab has no query and no dataKey.
        QueryParts query = null;
        String dataKey = null;
        if (qi != null) {
            query = qi.query;
            dataKey = qi.keyColumn;
        }

        // The file carries no tab id, position or path, so those stay empty.
        return new MapTab(title, "", 0, "", query, dataKey, layout, latitudeColumn, longitudeColumn, false);
    }
}
