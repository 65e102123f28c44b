/*
 * Parses a table definition XML string into a SchemaTable, which callers read through getTable.
 * parseTable drops anything before the first '<' and then reads a TableDef root: the table name, a
 * select query from either Select or SelectCommandText, and a Columns section. parseColumns
 * appends one SchemaColumn per TableColumnDef to the current table's column list. At the end the
 * table is rebuilt with the new name and a single select part, passing that column list on. Any
 * exception is only printed, and then the name and query are not applied.
 */
package gr.dorbeno.sfa.db.schema.parsers;

import android.util.Xml;

import gr.dorbeno.sfa.db.schema.data.SchemaColumn;
import gr.dorbeno.sfa.db.schema.data.SchemaTable;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchemaXmlParser {

    /**
     * Starts with an empty name and empty lists; parseColumns adds to this table's column list,
     * which parseTable then hands to the rebuilt table.
     */
    SchemaTable mTable = new SchemaTable("", new ArrayList<>(), new ArrayList<>());

    public void parseTable(String string) {

        // With no '<' in the input, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException before the try block, so that exception reaches the
        // caller.
        int xmlStartIndex = string.indexOf('<');    // keep data from the first "<"
        String xml = string.substring(xmlStartIndex);

        StringReader stringReader = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names are matched exactly as written, prefix
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            stringReader = new StringReader(xml);
            parser.setInput(stringReader);
            // nextTag moves past leading whitespace to the root start tag; require then throws if
            // that tag is not TableDef.
            parser.nextTag();

            XmlUtils xmlUtils = new XmlUtils(parser);
            // Starting from the current values means a TableDef without DbTableName or a select
            // element keeps the existing name or query.
            String name = mTable.name;
            String selectQuery = mTable.getSelectQuery();

            parser.require(XmlPullParser.START_TAG, null, "TableDef");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                switch (parser.getName()) {
                case "DbTableName":
                    name = xmlUtils.getElementText("DbTableName");
                    break;
                // Select and SelectCommandText both set the query, so whichever comes last wins.
                case "Select":
                    selectQuery = xmlUtils.getElementText("Select");
                    break;
                case "SelectCommandText":
                    selectQuery = xmlUtils.getElementText("SelectCommandText");
                    break;
                case "Columns":
                    parseColumns(parser);
                    break;
                default:
                    xmlUtils.skip();
                }
            }
            mTable = new SchemaTable(name,
                    Collections.singletonList(new SchemaTable.SelectPart(null, selectQuery)), mTable.getColumns());
        } catch (Exception e) {
            // A parse error is printed and swallowed; the caller gets no other signal.
            e.printStackTrace();
        } finally {
            if (stringReader != null) {
                stringReader.close();
            }
        }
    }

    /**
     * Runs with the parser on the Columns start tag and returns at its end tag; only
     * TableColumnDef children produce columns.
     */
    private void parseColumns(XmlPullParser parser) throws IOException, XmlPullParserException {

        XmlUtils xmlUtils = new XmlUtils(parser);


        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
            case "TableColumnDef":

                // These are the values used when a field element is absent: an empty name, null
                // texts and false for all three flags.
                String columnName = "";
                String description = null;
                String type = null;
                boolean isPrimaryKey = false;
                boolean isUnique = false;
                boolean allowNull = false;
                String defaultValue = null;
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    switch (parser.getName()) {
                        case "Name":
                            columnName = xmlUtils.getElementText("Name");
                            break;
                        case "Description":
                            description = xmlUtils.getElementText("Description");
                            break;
                        case "DataType":
                            type = xmlUtils.getElementText("DataType");
                            break;
                        case "PrimaryKey":
                            isPrimaryKey = StringExtKt.getBool(xmlUtils.getElementText("PrimaryKey"));
                            break;
                        case "IsUnique":
                            isUnique = StringExtKt.getBool(xmlUtils.getElementText("IsUnique"));
                            break;
                        case "AllowNull":
                            allowNull = StringExtKt.getBool(xmlUtils.getElementText("AllowNull"));
                            break;
                        case "DefaultValue":
                            defaultValue = xmlUtils.getElementText("DefaultValue");
                            break;
                        default:
                            xmlUtils.skip();
                    }
                }

                // Appended once the TableColumnDef end tag stops the inner loop; duplicate names
                // are not checked.
                mTable.getColumns().add(new SchemaColumn(columnName, type, description, isPrimaryKey, isUnique, allowNull, defaultValue));
                break;
            }
        }

    }

    public SchemaTable getTable() {
        return mTable;
    }

}
