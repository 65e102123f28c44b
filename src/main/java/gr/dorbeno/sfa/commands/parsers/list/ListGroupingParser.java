package gr.dorbeno.sfa.commands.parsers.list;

import gr.dorbeno.sfa.ui.tree.grouping.TreeGroupingDefinition;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ListGroupingParser
{

    public static ListGroupingParser newInstance() {

        return new ListGroupingParser();
    }

    //------------------------------------------------------------------------------
    // parse from xml
    //------------------------------------------------------------------------------
    public TreeGroupingDefinition parse(XmlPullUtils xml) throws IOException, XmlPullParserException
    {
        // create the tree definition
        TreeGroupingDefinition treeView = new TreeGroupingDefinition();

        // set the group column
        treeView.groupColumn = xml.getAttributeValue("group-by");

        // iterate xml elements and keep info
        do {
            int tag = xml.next();

            // Ends at the grouping element's own end tag; other children are skipped whole.
            if (tag == XmlPullParser.END_TAG) {
                break;
            }

            // if the current tag is not a start one, skip to next
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = xml.getName();

            if ("sum".equals(name)) {
                final String column = xml.getAttributeValue("column");
                final String as = xml.getAttributeValue("as");

                // Columns are added in document order.
                treeView.addSumColumn(column, as);

                // Moves onto the sum element's end tag so the next pass does not mistake it for
                // the end of the grouping element.
                xml.next();
            } else {
                // skip elements
                xml.skip();
            }
        } while (true);

        // return the tree definition
        return treeView;
    }
}
