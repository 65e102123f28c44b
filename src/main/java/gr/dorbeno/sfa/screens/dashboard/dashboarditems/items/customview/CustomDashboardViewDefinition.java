/*
 * Holds what a dashboard view definition file declares: parameters, attributes and their entities,
 * event handlers, actions and an ordered list of layouts. parse gets the command file text for the
 * path and passed parameters, then walks the children of the root "view" element and hands each
 * known section to its parser. Elements it does not recognize are skipped. Any exception is
 * printed, and the fields keep whatever was parsed before it occurred. The getters then serve
 * lookups for the dashboard view.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview;

import android.content.Context;

import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter;
import gr.dorbeno.sfa.commands.appcommands.components.ViewEventHandler;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.parsers.ActionsParser;
import gr.dorbeno.sfa.commands.parsers.CommandAttributesParser;
import gr.dorbeno.sfa.commands.parsers.CommandEventHandlersParser;
import gr.dorbeno.sfa.commands.parsers.CommandParamsParser;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomDashboardViewDefinition {

    private String mFilepath;
    private ArrayList<CommandParameter> mCommandParameters = new ArrayList<CommandParameter>();
    private ArrayList<CommandAttribute> mCommandAttributes = new ArrayList<CommandAttribute>();
    private ArrayList<ViewEventHandler> mCommandEventHandlers = new ArrayList<>();
    private ArrayList<ContextAction> mCommandActions = new ArrayList<>();
    private ArrayList<ViewEntity> mEntities = new ArrayList<>();
    /**
     * Layouts are appended in document order, which sets the order the switch button cycles
     * through; the list is never cleared.
     */
    private ArrayList<CustomViewLayout> mLayouts = new ArrayList<>();

    public void parse(Context context, String filepath, ArrayList<PassedParamForCommand> passedParams) {
        mFilepath = filepath;

        try {
            String commandXML = CommandFactory.getCommandFileText(mFilepath, passedParams);

            XmlPullUtils parser = new XmlPullUtils();
            parser.createParser(commandXML);
            // A root element other than "view" throws here, so every list stays empty.
            parser.require(XmlPullParser.START_TAG, null, "view");
            // The loop ends at the first end tag at this level, so each branch is expected to
            // leave the parser on its own element's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if ("params".equals(name)) {
                    mCommandParameters = CommandParamsParser.getInstance().parseCommandParams(parser);
                } else if (name.equals("attributes")) {
                    CommandAttributesParser attributesParser = CommandAttributesParser.getInstance();
                    mCommandAttributes = attributesParser.parseAttributes(parser);

                    // Entities are read from the attributes parser immediately after
                    // parseAttributes, so they belong to this same attributes element.
                    mEntities = attributesParser.getParsedEntities();
                } else if (name.equals("ui")) {
                    parseUINode(parser);
                } else if (name.equals("eventHandlers")) {
                    mCommandEventHandlers = CommandEventHandlersParser.getInstance().parseEventHandlers(parser);
                } else if (name.equals("actions")) {
                    mCommandActions = ActionsParser.getInstance().parseActions(parser);
                } else {
                    parser.skip();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only "item" elements of type custom-view add layouts. Items of other types are skipped
     * together with their child elements.
     */
    private void parseUINode(XmlPullUtils parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if ("item".equals(name)) {
                // The type is compared case-insensitively, so "Custom-View" also counts.
                String type = parser.getAttributeValue("type");

                if ("custom-view".equalsIgnoreCase(type)) {
                    parseCustomViewNode(parser);
                } else {
                    parser.skip();
                }
            } else {
                parser.skip();
            }
        }
    }

    /**
     * Reads the children of a custom-view item; subView elements of type "layout" become layouts
     * in document order, and other children are skipped.
     */
    private void parseCustomViewNode(XmlPullUtils parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if ("subView".equals(name)) {
                String type = parser.getAttributeValue("type");

                if ("layout".equalsIgnoreCase(type)) {
                    mLayouts.add(new CustomViewLayout(parser));
                }

                // Moves one event forward, which for an empty subView element is its end tag, so
                // the loop continues with the next sibling.
                parser.next();
            } else {
                parser.skip();
            }
        }
    }

    /**
     * Returns null when the definition declared no layouts.
     */
    public CustomViewLayout getFirstLayout() {
        if (mLayouts.size() > 0) {
            return mLayouts.get(0);
        }

        return null;
    }

    /**
     * Returns the layout after the current one, found as the same layout or by its id, and wraps
     * to the first after the last or when nothing matches. It is null only if there are no
     * layouts.
     */
    public CustomViewLayout getNextLayout(CustomViewLayout currentLayout) {
        CustomViewLayout nextLayout = null;

        for (int i = 0; i < mLayouts.size(); i++) {
            CustomViewLayout layout = mLayouts.get(i);

            // A layout matches by identity or by an equal non-null id, so a layout from an earlier
            // parse still finds its counterpart. The loop does not stop at a match. With layouts
            // A, B, C, current B gives C, while current C gives no match in the loop and wraps to
            // A.
            if (layout == currentLayout || (layout.id != null && layout.id.equals(currentLayout.id))) {
                if (i < mLayouts.size() - 1) {
                    nextLayout = mLayouts.get(i + 1);
                }
            }
        }

        if (nextLayout == null && mLayouts.size() > 0) {
            nextLayout = mLayouts.get(0);
        }

        return nextLayout;
    }

    public int getLayoutsCount() {
        return mLayouts.size();
    }

    /**
     * Returns the entity with an equal id, otherwise the first entity, and null only when there
     * are no entities. A null id always yields the first entity.
     */
    public ViewEntity getEntityFromIdOrDefault(String id) {
        ViewEntity defaultEntity = null;

        for (ViewEntity entity : mEntities) {
            if (defaultEntity == null) {
                defaultEntity = entity;
            }

            if (entity.id != null && entity.id.equals(id)) {
                return entity;
            }
        }

        return defaultEntity;
    }

    /**
     * Return the stored lists themselves, not copies.
     */
    public ArrayList<ViewEventHandler> getEventHandlers() {
        return mCommandEventHandlers;
    }

    public ArrayList<ContextAction> getActions() {
        return mCommandActions;
    }
}
