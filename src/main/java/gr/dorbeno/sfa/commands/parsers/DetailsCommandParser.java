/*
 * Turns a details command definition into a DetailsCommand built from ordered tabs. parseUINode
 * finds the details item and parseDetailTabsNode walks its visible tab subViews. parseTab then
 * reads each subView's own file through getSubTabDefinition to learn whether it is a dashboard,
 * detailsform, questions, list or map tab. Dashboard and list tabs also build a nested command
 * through CommandFactory, while map tabs parse the map file with a DefaultCommandParser to read
 * its attributes. onParsingFinished finally sets the parameters, title, entities and actions.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.CommandFactory;
import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.appcommands.ListCommand;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.DetailCommandSubview;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.details.DetailsCommand;
import gr.dorbeno.sfa.commands.appcommands.details.informations.DashboardTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.DetailsTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.ListTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab;
import gr.dorbeno.sfa.commands.appcommands.details.informations.QuestionsTab;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.XmlUtils;
import gr.dorbeno.sfa.utils.files.FileUtils;
import gr.dorbeno.sfa.utils.query.QueryParts;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DetailsCommandParser extends CommandParser {

    private DetailsCommand mCommand;
    /**
     * Sequence number given to each new tab; parseDetailTabsNode resets it to 0 for every details
     * item.
     */
    int mSeqNum;

    @Override
    public AppCommand createCommand() {
        return mCommand;
    }

    @Override
    protected void onParsingStarted() {
        super.onParsingStarted();
        mCommand = new DetailsCommand(mCommandPath);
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
                String type = xml.getAttributeValue("type");
                // Only items whose type is details, in any letter case, are read; other items and
                // other elements are passed to skip().
                if ("details".equalsIgnoreCase(type)) {
                    parseDetailTabsNode(xml);
                } else {
                    xml.skip();
                }
            }else {
                xml.skip();
            }
        } while (true);
    }

    /**
     * Parses the visible "tab" subViews of a details item.
     */
    private void parseDetailTabsNode(final XmlPullUtils xml) throws IOException, XmlPullParserException {
        // Numbering restarts for every details item, so tabs are counted from 0 within each item.
        mSeqNum = 0;
        do {
            if (xml.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("subView".equals(xml.getName())) {
                String type = xml.getAttributeValue("type");
                // A subView with no visible attribute counts as visible.
                boolean visible = xml.getBoolAttributeValue("visible", true);

                // Hidden subViews and non-tab subViews add no tab and use no sequence number.
                if ("tab".equalsIgnoreCase(type) && visible) {
                    parseTab(xml);

                }

                xml.next(); // to skip ending tag
            }else {
                xml.skip();
            }
        } while (true);
    }

    private void parseTab(final XmlPullUtils xml) {
        DetailCommandSubview subView = new DetailCommandSubview(xml);

        SubTabInfo subTabDefinition = getSubTabDefinition(subView);
        // Ends here with no tab when the file could not be read into a definition or the
        // definition has no type.
        if (subTabDefinition == null || subTabDefinition.type == null) {
            return;
        }

        String title = subView.title;
        String id = subView.id;

        // Matching is case-sensitive and there is no default branch, so any type other than these
        // five adds no tab.
        switch (subTabDefinition.type) {
            case "dashboard":
                AppCommand command = null;
                try {
                    // An IOException is only printed. The tab is then added with a null dashboard
                    // command, just as when the factory returns some other kind of command.
                    command = CommandFactory.createCommand(subView.filePath, mParams);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (command instanceof DashboardCommand) {
                    DashboardCommand dashboardCommand = (DashboardCommand) command;
                    DashboardTab dashboardTab = new DashboardTab(title, id, mSeqNum++, subView.filePath, dashboardCommand);
                    mCommand.addTab(dashboardTab);
                }else {
                    DashboardTab dashboardTab = new DashboardTab(title, id, mSeqNum++, subView.filePath, null);
                    mCommand.addTab(dashboardTab);
                }
                break;

            case "detailsform":
                DetailsTab detailsTab = new DetailsTab(title, id, mSeqNum++, subView.filePath);
                mCommand.addTab(detailsTab);
                break;

            case "questions":
                title = title.trim();
                // In this branch the subView's filePath is trimmed and passed as the tab's query
                // text.
                String query = subView.filePath.trim();
                QuestionsTab questionsTab = new QuestionsTab(title, id, mSeqNum, query);
                mCommand.addTab(questionsTab);
                break;

            case "list":
                String filePath = subView.filePath;
                AppCommand listCommand = null;
                try {
                    // Same fallback as the dashboard case: a failure or a result that is not a
                    // ListCommand gives a ListTab with a null command.
                    listCommand = CommandFactory.createCommand(filePath, mParams);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (listCommand instanceof ListCommand) {
                    ListCommand lCommand = (ListCommand) listCommand;
                    ListTab listTab = new ListTab(title, id, mSeqNum++, filePath, lCommand);
                    mCommand.addTab(listTab);
                }else {
                    ListTab listTab = new ListTab(title, id, mSeqNum++, filePath, null);
                    mCommand.addTab(listTab);
                }
                break;

            case "map":
                try {
                    XmlPullUtils mapXml = new XmlPullUtils();
                    // fileData is set only by the String constructor of SubTabInfo, so it is
                    // filled only when the definition came from the pull-parser path; the DOM
                    // fallback leaves it null.
                    mapXml.createParser(subTabDefinition.fileData);

                    DefaultCommandParser parser = new DefaultCommandParser();
                    parser.parse(mapXml, null, null);

                    // The tab title comes from the map file's title attribute and replaces the
                    // subView title.
                    title = parser.getCommandAttributeValue("title");
                    String latCol = parser.getCommandAttributeValue("latitude-column");
                    String longCol = parser.getCommandAttributeValue("longitude-column");
                    String listLayout = parser.getCommandAttributeValue("list-layout");

                    CommandAttribute entityAttr = parser.getCommandAttribute("entity");
                    ViewEntity viewEntity = new ViewEntity(entityAttr);
                    ViewEntity.QueryInfo queryInfo = viewEntity.getQueryInfo();
                    QueryParts queryParts = null;
                    String idColumn = null;
                    // With no query info, the map tab gets a null query and a null key column.
                    if (queryInfo != null) {
                        queryParts = queryInfo.query;
                        idColumn = queryInfo.keyColumn;
                    }

                    MapTab mapTab = new MapTab(title, subView.id, mSeqNum++, subView.filePath, queryParts, idColumn,
                            listLayout, latCol, longCol, false);
                    mCommand.addTab(mapTab);
                }catch (Exception exc) {
                    exc.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onParsingFinished() {
        super.onParsingFinished();

        mCommand.commandParams = mCommandParameters;
        processAttributes();

        mCommand.setActions(mCommandActions);
    }

    private void processAttributes() {
        mCommand.title = getCommandAttributeValue("title");
        // Every parsed entity is appended in order; a null list adds nothing.
        if (mEntities != null) {
            for (ViewEntity entity : mEntities) {
                mCommand.entity.add(entity);
            }
        }
    }

    /**
     * Reads the subView's file and determines its tab type.
     */
    private SubTabInfo getSubTabDefinition(DetailCommandSubview subView) {
        // Reads the config file named by the subView's filePath, trying the pull parser first.
        String fileData = FileUtils.readConfigFile(subView.filePath);

        try {
            XmlPullUtils xml = new XmlPullUtils();
            xml.createParser(fileData);

            // If the file parses but has no ui/item path, null is returned at once; only an
            // exception leads to the DOM fallback below.
            if (xml.drillToChild("ui", "item")) {
                String type = xml.getAttributeValue("type");
                return new SubTabInfo(fileData, type);
            }
            return null;
        }catch (Exception exc) {
            exc.printStackTrace();
        }

        //fall back to DOM parsing
        try {
            XmlUtils xml = new XmlUtils();
            Document doc = xml.getDocumentFromString(fileData);
            Node xmlNode = doc.getFirstChild();

            // The type is looked up in this order: baseType on the root node, then type on the
            // root node, then type on the first //ui/item node.
            String type = xml.getAttr(xmlNode, "baseType");
            if (StringExtKt.isNullOrBlank(type)) {
                type = new XmlUtils().getAttr(xmlNode, "type");
            }
            if (StringExtKt.isNullOrBlank(type)) {
                Node itemNode = xml.getNode(xmlNode, "//ui/item");
                if (itemNode != null) {
                    type = xml.getAttr(itemNode, "type");
                }
            }

            // The result may carry a null or blank type. parseTab rejects a null type, and a blank
            // type matches no case.
            return new SubTabInfo(xmlNode, type);
        }catch (Exception exc) {
            exc.printStackTrace();
        }

        return null;
    }

    /**
     * Pairs a tab type with one source: the raw file text from the pull-parser path or the root
     * DOM node from the fallback.
     */
    private static class SubTabInfo {
        private final String type;
        private String fileData;
        private Node node;

        public SubTabInfo(Node node, String type) {
            this.node = node;
            this.type = type;
        }

        public SubTabInfo(String fileData, String type) {
            this.fileData = fileData;
            this.type = type;
        }
    }

}
