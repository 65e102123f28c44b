package gr.dorbeno.sfa.commands.parsers;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Collects each child of an attributes node as a CommandAttribute keyed by its tag name, with all
 * of its XML attributes copied into a map.
 */
public class CommandAttributesParser {
    // Holds a list of the parsed entities
    private final ArrayList<ViewEntity> mEntities;

    public static CommandAttributesParser getInstance() {
        return new CommandAttributesParser();
    }

    /**
     * Constructor
     */
    private CommandAttributesParser() {
        // Entities build up across calls on the same instance; getInstance always returns a new
        // one, so each parse starts empty.
        mEntities = new ArrayList<>();
    }

    /**
     * Parses the Attributes node
     * @param xmlParser The parser to use for parsing the commands Attributes
     * @return A list with the parsed Attributes
     */
    public ArrayList<CommandAttribute> parseAttributes(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        CommandAttribute attribute;
        ArrayList<CommandAttribute> resultAttr = new ArrayList<>();
        int eventType;
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            String attrName = xmlParser.getName();
            // Null when the element has no value attribute; every attribute is still available in
            // the map.
            String attrVal = xmlParser.getAttributeValue("value");
            HashMap<String, String> attrNodes = new HashMap<>();

            int attrCount = xmlParser.getAttributeCount();
            String keyAttr;
            String valAttr;
            for (int i = 0; i < attrCount; i++) {
                keyAttr = xmlParser.getAttributeName(i);
                valAttr = xmlParser.getAttributeValue(i);
                attrNodes.put(keyAttr, valAttr);
            }

            attribute = new CommandAttribute(attrName, attrVal, attrNodes);
            resultAttr.add(attribute);
            if (attribute.name.equals("entity")) {
                // An entity element is kept both as an attribute and as a parsed ViewEntity.
                // CommandEntityParser consumes its children, so the next() after it moves past its
                // END_TAG.
                ViewEntity entity = CommandEntityParser.parse(xmlParser);
                mEntities.add(entity);
                xmlParser.next();
            } else {
                // For an element that is not an entity, this moves to its matching END_TAG, past
                // any child content it has.
                int depth = 1;
                while (depth > 0) {
                    int childEvent = xmlParser.next();
                    if (childEvent == START_TAG) {
                        depth++;
                    } else if (childEvent == END_TAG) {
                        depth--;
                    }
                }
            }
        }
        return resultAttr;
    }

    public ArrayList<ViewEntity> getParsedEntities() {
        return mEntities;
    }
}
