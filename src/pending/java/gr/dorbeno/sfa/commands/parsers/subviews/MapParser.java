package gr.dorbeno.sfa.commands.parsers.subviews;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab;
import gr.dorbeno.sfa.commands.parsers.DefaultCommandParser;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a MapTab from a details XML file: title, coordinate columns and layout from command
 * attributes, plus query and key from the entity.
 */
public class MapParser {

    public static MapParser getInstance() {
        return new MapParser();
    }

    public MapTab parse(String detailsLocation) throws XPathExpressionException, IOException, XmlPullParserException {

        MapTab map = new MapTab();

        XmlPullUtils puller = new XmlPullUtils();
        puller.createParser(detailsLocation);

        DefaultCommandParser commandParser = new DefaultCommandParser();
        // Null arguments: only the command's attributes are read afterwards.
        commandParser.parse(puller, null, null);
        map.title = commandParser.getCommandAttributeValue("title");
        map.latitudeColumn = commandParser.getCommandAttributeValue("latitude-column");
        map.longitudeColumn = commandParser.getCommandAttributeValue("longitude-column");
        map.layout = commandParser.getCommandAttributeValue("list-layout");

        String entityName = commandParser.getCommandAttribute("entity");
        ViewEntity viewEntity = new ViewEntity(entityName);
        ViewEntity.QueryInfo qi = viewEntity.getQueryInfo();
        // With no query info the tab keeps its default query and dataKey.
        if (qi != null) {
            map.query = qi.query;
            map.dataKey = qi.keyColumn;
        }

        return map;
    }
}
