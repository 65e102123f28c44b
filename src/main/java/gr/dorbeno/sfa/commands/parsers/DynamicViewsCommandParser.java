/*
 * Turns a dynamic views definition into a DynamicViewsCommand. parseUINode copies the entity,
 * key-value and api-root attributes of each item under ui, whatever its type, and skips every
 * child of the item. onParsingFinished adds the parameters, an entity parameter built from the
 * entity command attribute, and the actions.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.dynamicviews.DynamicViewsCommand;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DynamicViewsCommandParser extends CommandParser {

    private DynamicViewsCommand mCommand;

    @Override
    public AppCommand createCommand() {
        return mCommand;
    }

    @Override
    protected void onParsingStarted() {
        super.onParsingStarted();
        mCommand = new DynamicViewsCommand(mCommandPath);
    }

    @Override
    protected void parseUINode(XmlPullUtils xml) throws IOException, XmlPullParserException {
        do {
            if (xml.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("item".equals(xml.getName())) {
                // The item's type is not checked. When there are several items, the last one's
                // values win.
                mCommand.entityType = xml.getAttributeValue("entity");
                mCommand.keyValue = xml.getAttributeValue("key-value");
                mCommand.apiRoot = xml.getAttributeValue("api-root");

                // skip all children of the item
                do {
                    // This END_TAG belongs to the item itself, so breaking here returns the outer
                    // loop to the item's siblings.
                    if (xml.next() == XmlPullParser.END_TAG) {
                        break;
                    }
                    if (xml.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    xml.skip();
                } while (true);
            } else {
                xml.skip();
            }
        } while (true);
    }

    @Override
    protected void onParsingFinished() {
        super.onParsingFinished();
        mCommand.commandParams = mCommandParameters;
        processAttributes();
        mCommand.setActions(mCommandActions);
    }

    private void processAttributes() {
        CommandAttribute entityAttribute = getCommandAttribute("entity");
        // Without an entity command attribute, entityParam is left unset.
        if (entityAttribute != null) {
            mCommand.entityParam = new ViewEntity(entityAttribute);
        }
    }
}
