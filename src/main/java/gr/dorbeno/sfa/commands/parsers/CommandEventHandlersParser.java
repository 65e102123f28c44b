/*
 * Reads an eventHandlers element and returns one ViewEventHandler for each add child, taking its
 * name, eventName and the command to run from the execute attribute. Other children are skipped,
 * and the list keeps document order.
 */
package gr.dorbeno.sfa.commands.parsers;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import gr.dorbeno.sfa.commands.appcommands.components.ViewEventHandler;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class CommandEventHandlersParser {

    public static CommandEventHandlersParser getInstance() {
        return new CommandEventHandlersParser();
    }

    /**
     * Parses the Events node
     * @param xmlParser The parser to use for parsing the commands Events
     * @return A list with the parsed Events
     */
    public ArrayList<ViewEventHandler> parseEventHandlers(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        ViewEventHandler eventHandler;
        ArrayList<ViewEventHandler> resultList = new ArrayList<>();

        int eventType;
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            // add matches case-insensitively; a handler is created even when some of its
            // attributes are absent.
            if ("add".equalsIgnoreCase(xmlParser.getName())) {
                eventHandler = new ViewEventHandler();
                eventHandler.name = xmlParser.getAttributeValue("name");
                eventHandler.eventName = xmlParser.getAttributeValue("eventName");
                eventHandler.command = xmlParser.getAttributeValue("execute");
                resultList.add(eventHandler);
                // Moves to the add element's END_TAG, so the loop continues with its next sibling.
                xmlParser.next();
            } else {
                xmlParser.skip();
            }
        }
        return resultList;
    }

}
