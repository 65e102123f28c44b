/*
 * Builds a SaveCondition from the element the puller is on, turning each query-param child into a
 * name/value EntityQueryParam and skipping any other child element together with its subtree.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.details.informations.SaveCondition;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.query.EntityQueryParam;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommandOnSaveParser {

    public static SaveCondition parse(XmlPullUtils puller) throws IOException, XmlPullParserException {

        SaveCondition condition = new SaveCondition(puller);
        // The loop stops at the closing tag of the element the puller was on when
        // called.
        while (puller.next() != XmlPullParser.END_TAG) {

            // Text and other non-start events between children are passed over.
            if (puller.getEventType() != XmlPullParser.START_TAG) continue;
            
            if ("query-param".equals(puller.getName())) {
                EntityQueryParam param = new EntityQueryParam(puller.getAttributeValue("name"),
                        puller.getAttributeValue("value"));
                condition.addQueryParam(param);
                // Steps onto the query-param end tag, so the element is expected to have no
                // children.
                puller.next();
            } else {
                puller.skip();
            }
        }

        return condition;
    }
}
