/*
 * Builds EntityData from XML. parse collects each table element among the current element's
 * children. parseTable reads a table's name and its column elements, taking each column's name,
 * sourceColumn and default attributes.
 */
package gr.dorbeno.sfa.ui.detailsview.entity;

import gr.dorbeno.sfa.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EntityDataParser {
    /**
     * Returns a new parser on each call. The parser keeps no state between parses.
     */
    public static EntityDataParser getInstance() {
        return new EntityDataParser();
    }

    public EntityData parse (XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<EntityDataTable> tables = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                // Names are compared ignoring case, so "Table" or "TABLE" also match.
                if (name.equalsIgnoreCase("table")) {
                    EntityDataTable table = parseTable(parser);
                    tables.add(table);
                }
            }
        }

        EntityData data = new EntityData();
        data.tables = tables;

        return data;
    }

    private EntityDataTable parseTable(XmlPullParser parser) throws IOException, XmlPullParserException {
        EntityDataTable table = new EntityDataTable();
        XmlUtils xmlUtils = new XmlUtils(parser);

        // The table name is read while the parser is still on the table start tag, before the loop
        // moves past it.
        table.name = xmlUtils.getAttributeValue("name");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if (name.equalsIgnoreCase("column")) {
                    EntityDataTableColumn column = new EntityDataTableColumn();
                    column.name = xmlUtils.getAttributeValue("name");
                    column.sourceColumn = xmlUtils.getAttributeValue("sourceColumn");
                    column.defaultValue = xmlUtils.getAttributeValue("default");

                    table.columns.add(column);
                    // Steps past the column's end tag so the loop's END_TAG check ends only at the
                    // table's own end tag. This assumes that column elements have no children.
                    parser.next();
                }
            }
        }

        return table;
    }
}
