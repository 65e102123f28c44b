/*
 * Builds a ListCommand from a command's XML by plugging into the CommandParser lifecycle.
 * onParsingStarted creates the command, parseUINode walks the UI node looking for an item of type
 * list, and onParsingFinished copies the base parser's params, entities, actions and event
 * handlers onto the command before createCommand hands it out. The list item's attributes set the
 * selection, picking and store modes plus flags. Its children are dispatched to the layout,
 * search, grouping, categories filter, side-view and rows-to-db parsers. Every step writes into
 * the single mCommand field, so onParsingStarted must run before any parsing method.
 */
package gr.dorbeno.sfa.commands.parsers.list;

import android.text.TextUtils;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.ViewEventHandler;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.parsers.CommandParser;
import gr.dorbeno.sfa.commands.parsers.listsideviews.SideViewDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariant;
import gr.dorbeno.sfa.ui.search.parsers.SearchParser;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListCommandParser extends CommandParser
{

    //---------------------------------------------------------------------
    // memory
    //---------------------------------------------------------------------

    // the list command
    private ListCommand mCommand;

    /**
     * A fresh command per parse keeps layouts and other values collected in an earlier parse out
     * of this one.
     */
    @Override
    protected void onParsingStarted() {

        // base action
        super.onParsingStarted();

        // initialize the command
        mCommand = new ListCommand(mCommandPath);
    }

    @Override
    protected void parseUINode(XmlPullUtils xml) throws IOException, XmlPullParserException
    {
        // Loops until the UI node's own end tag. Each list item is fully consumed by parseListNode
        // and other elements by skip, so no nested END_TAG ends the loop early.
        while (xml.next() != XmlPullParser.END_TAG) {

            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("item".equals(xml.getName())) {
                String type = xml.getAttributeValue("type");

                // Modes and attributes are only read from a list item; items of other types are
                // skipped whole.
                if ("list".equalsIgnoreCase(type)) {
                    // Modes and flags are read while the parser is still on the item's start tag,
                    // because parseListNode moves it away. With several list items, scalar
                    // settings from the last one win while layouts and headers accumulate.
                    setSelectionMode(xml);
                    setPickingMode(xml);
                    setStoreType(xml);


                    parseAttributes(xml);
                    parseListNode(xml);
                } else {
                    xml.skip();
                }
            } else {
                // skip elements
                xml.skip();
            }
        }
    }

    /**
     * Consumes the list item's children up to its end tag, which the caller's loop relies on to
     * keep its position.
     */
    private void parseListNode(XmlPullUtils xml) throws IOException, XmlPullParserException {
        while (xml.next() != XmlPullParser.END_TAG) {

            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = xml.getName();
            // if it is a subView, parse it
            if ("subView".equals(name)) {

                final String type = xml.getAttributeValue("type");

                if ("layout".equalsIgnoreCase(type)) {
                    // LayoutVariantParser reads attributes only, so the following next() steps
                    // onto the empty subView's end tag.
                    LayoutVariant layoutVariant = LayoutVariantParser.newInstance().parse(xml);
                    mCommand.layouts.add(layoutVariant);
                    xml.next();
                } else if ("search".equalsIgnoreCase(type)) {
                    mCommand.searchItemDefinitions = SearchParser.newInstance().parse(xml);
                    xml.next();
                } else if ("header".equalsIgnoreCase(type)) {
                    LayoutVariant layoutVariant = LayoutVariantParser.newInstance().parse(xml);
                    mCommand.headerLayoutVariants.add(layoutVariant);
                    xml.next();
                } else if ("grouping".equalsIgnoreCase(type)) {
                    mCommand.groupingDefinition = ListGroupingParser.newInstance().parse(xml);
                    xml.next();
                } else if ("group-filter".equalsIgnoreCase(type)) {
                    mCommand.categoriesFilterDefinition = CategoriesFilterParser.newInstance().parse(xml);
                    xml.next();
                } else if ("footer".equalsIgnoreCase(type)) {
                    mCommand.footerDefinition = new SideViewDefinition(xml);
                    xml.next();
                } else if ("side-view".equalsIgnoreCase(type)) {
                    mCommand.sideViewDefinition = new SideViewDefinition(xml);
                    xml.next();
                } else {
                    // A subView of an unknown type is skipped together with all its children.
                    xml.skip();
                }
            // if it is a rows-to-db, parse it
            } else if ("rows-to-db".equalsIgnoreCase(name)) {
                // Unlike subView, this element name is matched case-insensitively.
                mCommand.saveToDBInfo = new SaveToDBInfo(xml);
                xml.next();
            } else {
                // else just skip the element
                xml.skip();
            }
        }
    }

    @Override
    protected void onParsingFinished() {

        // The order below matters. processEvents iterates mCommand.eventHandlers and looks up
        // actions through mCommand.getActions(), so both must be set before it runs.
        super.onParsingFinished();

        // keep the params
        mCommand.commandParams = mCommandParameters;

        // process any attributes
        processAttributes();

        // map actions
        mCommand.setActions(mCommandActions);

        // keep the event handlers
        mCommand.eventHandlers = mCommandEventHandlers;

        // process the events
        processEvents();
    }

    //---------------------------------------------------------------------
    // process any events
    //---------------------------------------------------------------------
    private void processEvents()
    {
        // attach the events where appropriate
        for (ViewEventHandler eventHandler : mCommand.eventHandlers) {

            // see what we are having
            if (eventHandler.command.startsWith("action:")) {

                // Strips the prefix, e.g. "action:save" gives "save", which is then compared
                // exactly with each action's name.
                final String actionName = eventHandler.command.replace("action:", "");

                // get the right action
                for (ContextAction action : mCommand.getActions()) {
                    if (action.actionName != null && action.actionName.equals(actionName)) {
                        // Only onClick handlers take effect, setting onSelectCommand to the
                        // matching action. Handlers for other events are matched but ignored, and
                        // if several actions share the name, the last one matched wins.
                        if(eventHandler.eventName.equals("onClick")) {
                            mCommand.onSelectCommand = action;
                        }
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------
    // process any attributes
    //---------------------------------------------------------------------
    private void processAttributes()
    {
        // the command id and title
        mCommand.id = getCommandAttributeValue("id");
        mCommand.title = getCommandAttributeValue("title");

        // keep view entities
        if (mEntities != null && !mEntities.isEmpty()) {
            // get the first
            final ViewEntity viewEntity = mEntities.get(0);
            // set it to view
            mCommand.entity = viewEntity;
            // get its query info
            final ViewEntity.QueryInfo queryInfo = viewEntity.getQueryInfo();
            // Only the first view entity is used. If it yields no query info, query and keyColumn
            // keep their defaults.
            if (queryInfo != null) {
                mCommand.query = queryInfo.query;
                mCommand.keyColumn = queryInfo.keyColumn;
            }
        }

        // get the initial search values
        final CommandAttribute commandAttribute = getCommandAttribute("initial-search");
        if (commandAttribute != null) {
            for (Map.Entry<String, String> entry : commandAttribute.children.entrySet()) {
                // get the name
                String name = entry.getKey();
                // Keys starting with id_ in any case lose those three characters, e.g.
                // "ID_CUSTOMER" is stored as "CUSTOMER". If both id_X and X are present, whichever
                // the map yields last overwrites the other.
                if (name.toLowerCase(Locale.ROOT).startsWith("id_")) {
                    name = name.substring(3);
                }
                // get the value
                final String value = entry.getValue();
                mCommand.initialSearch.put(name, value);
            }
        }
    }

    private void setSelectionMode(XmlPullUtils xml) {

        String selectionMode = xml.getAttributeValue("selection-type");

        // 0 = no selections, 1 = single, 2 = multiple
        if (!StringExtKt.isNullOrBlank(selectionMode)) {
            // Values are matched case-insensitively. Any other non-blank value falls back to
            // drill-down, just as a blank or missing one does.
            if ("multi".equalsIgnoreCase(selectionMode)) {
                mCommand.selectionMode = ListCommand.MULTI_SELECTION;
            } else if ("single".equalsIgnoreCase(selectionMode)) {
                mCommand.selectionMode = ListCommand.SINGLE_SELECTION;
            } else {
                mCommand.selectionMode = ListCommand.DRILL_DOWN;
            }
        } else {
            mCommand.selectionMode = ListCommand.DRILL_DOWN;
        }
    }

    private void setPickingMode(XmlPullUtils xml) {

        String pickingMode = xml.getAttributeValue("picking-mode");

        // 0 = stored, 1 = selected, 2 = mixed
        if (!StringExtKt.isNullOrBlank(pickingMode)) {
            // An unrecognised non-blank value matches no branch and leaves pickingMode as
            // ListCommand initialised it. Only a blank or missing value forces stored.
            if ("selected".equalsIgnoreCase(pickingMode)) {
                mCommand.pickingMode = ListCommand.PICK_MODE_SELECTED;
            } else if ("stored".equalsIgnoreCase(pickingMode)) {
                mCommand.pickingMode = ListCommand.PICK_MODE_STORED;
            } else if ("mixed".equalsIgnoreCase(pickingMode)) {
                mCommand.pickingMode = ListCommand.PICK_MODE_MIXED;
            }
        } else {
            mCommand.pickingMode = ListCommand.PICK_MODE_STORED;
        }
    }

    private void setStoreType(XmlPullUtils xml) {

        String storeType = xml.getAttributeValue("store-type");

        // Uses isEmpty rather than the blank check above, so a whitespace-only store-type is kept
        // as given; only null or empty becomes "normal".
        if (!TextUtils.isEmpty(storeType)) {
            mCommand.storeType = storeType;
        } else {
            mCommand.storeType = "normal";
        }
    }

    private void parseAttributes(XmlPullUtils xml) {

        // All flags come from the list item element. Any attribute it lacks gets whatever default
        // XmlPullUtils returns for a missing attribute.
        mCommand.startPicking = xml.getBoolAttributeValue("start-picking");
        mCommand.selectAllEnabled = xml.getBoolAttributeValue("select-all-enabled");
        mCommand.selectAllAskForQty = xml.getBoolAttributeValue("select-all-askforqty");
        mCommand.qtyColumn = xml.getAttributeValue("qty-column");
        mCommand.holdSelections = xml.getBoolAttributeValue("hold-selections");
        mCommand.fastInputEnabled = xml.getBoolAttributeValue("fast-input");
        mCommand.multiSelectOnLongPress = xml.getBoolAttributeValue("multiselect-on-longpress");
        mCommand.multiSelectMessage = xml.getAttributeValue("multiselect-message");
        mCommand.showSelectionsOnTitle = xml.getAttributeValue("show-selections-on-title");
        mCommand.spacing = xml.getIntAttributeValue("spacing");
        mCommand.loadRowsToStore = xml.getBoolAttributeValue("load-rows-to-store");
    }

    /**
     * Returns the same instance that was filled during parsing; it is null until onParsingStarted
     * has run.
     */
    @Override
    public AppCommand createCommand() {

        // return the command
        return mCommand;
    }
}
