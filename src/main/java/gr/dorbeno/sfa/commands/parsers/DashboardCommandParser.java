/*
 * Turns a dashboard command definition into a DashboardCommand. onParsingStarted creates the
 * command. parseUINode copies the entity type and layout of a dashboard item and turns its subView
 * elements into DashboardItems. onParsingFinished copies the collected parameters, actions and
 * attributes, then derives the title and an entity parameter. The parse hooks write into the
 * command made in onParsingStarted, so that hook has to run first, and createCommand just returns
 * that object.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.query.EntityQueryParam;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DashboardCommandParser extends CommandParser {

    /**
     * Created in onParsingStarted and filled by the later hooks; until onParsingStarted runs it is
     * null, and so is the value of createCommand.
     */
    private DashboardCommand mCommand;

    @Override
    public AppCommand createCommand() {
        return mCommand;
    }

    @Override
    protected void onParsingStarted() {
        super.onParsingStarted();
        mCommand = new DashboardCommand(mCommandPath);
    }

    @Override
    protected void parseUINode(XmlPullUtils xml) throws IOException, XmlPullParserException {
        // Reads the children of the ui node up to its end tag; elements that are not items are
        // passed to skip().
        do {
            if (xml.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("item".equals(xml.getName())) {
                String type = xml.getAttributeValue("type");
                // Items of any other type are skipped whole, children included.
                if ("dashboard".equalsIgnoreCase(type)) {
                    mCommand.entityType = xml.getAttributeValue("entity");
                    mCommand.layout = xml.getAttributeValue("layout");
                    parseSubviews(xml);

                } else {
                    xml.skip();
                }
            }else {
                xml.skip();
            }
        } while (true);
    }

    /**
     * Adds subView children to the command as DashboardItems in document order, stopping at the
     * dashboard item's end tag, which this loop consumes.
     */
    private void parseSubviews(final XmlPullUtils xml) throws IOException, XmlPullParserException {
        do {
            if (xml.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("subView".equals(xml.getName())) {
                DashboardItem item = new DashboardItem(xml);
                mCommand.addDashboardItem(item);

                // Without this step the END_TAG check above would meet the subView's end tag and
                // stop after the first subView.
                xml.next(); // to skip ending tag
                continue;
            }else {
                xml.skip();
            }
        } while (true);
    }

    @Override
    protected void onParsingFinished() {
        super.onParsingFinished();

        mCommand.commandParams = mCommandParameters;
        mCommand.setActions(mCommandActions);
        mCommand.setAttributes(mCommandAttributes);

        // Title and entity are read from the attributes only after they have been handed to the
        // command.
        parseTitle();
        parseEntity();
    }

    private void parseTitle() {
        // Any exception while reading the title is swallowed, so the title stays unset.
        try{
            CommandAttribute attrTitle = getCommandAttribute("title");
            if (attrTitle != null) {
                mCommand.title = attrTitle.value;
            }
        }catch (Exception exc) {
            // do nothing
        }
    }

    private void parseEntity() {
        CommandAttribute entityAttr = getCommandAttribute("entity");
        if (entityAttr != null) {
            ViewEntity entity = new ViewEntity(entityAttr);
            // Query params come only from the first parsed entity, and only when it has some. For
            // example, a first entity with two params gives the new entity those two params.
            if (mEntities.size() > 0 && mEntities.get(0).getQueryParams().size() > 0) {
                //adds the query params of the first entity
                for (EntityQueryParam param : mEntities.get(0).getQueryParams()) {
                    entity.addQueryParam(param);
                }
            }
            mCommand.entityParam = entity;
        }
    }
}
