/*
 * Builds a ViewEntity from the entity element the parser is on, adding a query parameter for each
 * query-param child and setting the save condition from a save-condition child. Other children are
 * skipped, and the method returns on the entity's END_TAG, so callers call next() afterwards.
 */
package gr.dorbeno.sfa.commands.parsers;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.query.EntityQueryParam;
import gr.dorbeno.sfa.utils.valueselectors.EvaluatorParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CommandEntityParser {

    public static ViewEntity parse(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        // Constructed while the parser is still on the entity's START_TAG, before the loop
        // advances into the children.
        ViewEntity entity = new ViewEntity(xmlParser);
        int eventType;
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            String curTag = xmlParser.getName();
            // Tag names here match case-sensitively.
            if ("query-param".equals(curTag)) {
                entity.addQueryParam(new EntityQueryParam(xmlParser.getAttributeValue("name"),
                                                          xmlParser.getAttributeValue("value")));
                xmlParser.next();
            } else if ("save-condition".equals(curTag)) {
                // If more than one save-condition appears, the last one wins.
                entity.saveCondition = EvaluatorParser.getInstance().parse(xmlParser);
                xmlParser.next();
            } else {
                xmlParser.skip();
            }
        }
        return entity;
    }
}
