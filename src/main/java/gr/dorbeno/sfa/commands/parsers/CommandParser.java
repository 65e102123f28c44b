package gr.dorbeno.sfa.commands.parsers;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter;
import gr.dorbeno.sfa.commands.appcommands.components.ViewEventHandler;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for parsing a command
 */
public abstract class CommandParser {

    // The path of the parsed command
    protected String mCommandPath;

    // The list with the parsed command parameters
    protected ArrayList<CommandParameter> mCommandParameters;

    // The list with the parsed command attributes
    protected ArrayList<CommandAttribute> mCommandAttributes;

    // The list with the parsed command actions
    protected ArrayList<ContextAction> mCommandActions;

    protected ArrayList<ViewEventHandler> mCommandEventHandlers;

    // The list with the parsed entities
    protected ArrayList<ViewEntity> mEntities;

    // Parameters passed by the caller
    protected ArrayList<PassedParamForCommand> mParams;

    /**
     * Parses all the parts of the command, using the generic parsers
     * @param xmlParser The parser to use for the parsing
     * @param commandName The command to do the parsing
     * @param params Parameters to construct the command
     */
    public void parse(XmlPullUtils xmlParser, String commandName,
                      ArrayList<PassedParamForCommand> params) throws IOException, XmlPullParserException {
        // All lists are reset at the start, so a parser instance can be reused and sections
        // missing from the XML come back as empty lists rather than null.
        mCommandPath = commandName;
        mParams = params;
        mCommandParameters = new ArrayList<>();
        mCommandAttributes = new ArrayList<>();
        mCommandActions = new ArrayList<>();
        mCommandEventHandlers = new ArrayList<>();
        mEntities = new ArrayList<>();

        this.onParsingStarted();

        // Parse the view node
        xmlParser.require(START_TAG, null, "view");
        int eventType;
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            String curTag = xmlParser.getName();
            if ("params".equals(curTag)) {
                mCommandParameters = CommandParamsParser.getInstance().parseCommandParams(xmlParser);

                // Each declared parameter takes the value of the first passed parameter with the
                // same name. Parameters with no match keep passedValue unchanged, and duplicate
                // names after the first are ignored.
                if (mCommandParameters != null && params != null) {
                    for (CommandParameter cmdParam : mCommandParameters) {
                        for (PassedParamForCommand param : params) {
                            if (cmdParam.name.equals(param.name)) {
                                cmdParam.passedValue = param.value;
                                break;
                            }
                        }
                    }
                }
            } else if ("attributes".equals(curTag)) {
                CommandAttributesParser attributesParser = CommandAttributesParser.getInstance();
                mCommandAttributes = attributesParser.parseAttributes(xmlParser);
                // Entities come only from the attributes section; a second attributes section
                // replaces the first.
                mEntities = attributesParser.getParsedEntities();
            } else if ("ui".equals(curTag)) {
                // Subclasses that do not override parseUINode must still consume the ui element;
                // the base version reads nothing.
                parseUINode(xmlParser);
            } else if ("eventHandlers".equals(curTag)) {
                mCommandEventHandlers = CommandEventHandlersParser.getInstance().parseEventHandlers(xmlParser);
            } else if ("actions".equals(curTag)) {
                mCommandActions = ActionsParser.getInstance().parseActions(xmlParser);
            } else {
                xmlParser.skip();
            }
        }
        this.onParsingFinished();
    }

    /**
     * Returns the command parsed parameters
     * @return The command parsed params
     */
    public ArrayList<CommandParameter> getParsedParams() {
        return mCommandParameters;
    }

    /**
     * Returns the The command Attribute Class
     */
    public CommandAttribute getCommandAttribute(String attrName) {
        // Returns the first attribute with this name; duplicates after it cannot be reached here.
        for (CommandAttribute attr : mCommandAttributes) {
            if (attr.name.equals(attrName)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Returns the specified Attribute Value.
     * @param attrName The name of the Attribute to get the value
     */
    public String getCommandAttributeValue(String attrName) {
        CommandAttribute attr = this.getCommandAttribute(attrName);
        if (attr != null) {
            return attr.value;
        }
        return null;
    }

    /**
     * Creates the specified command.
     */
    public abstract AppCommand createCommand();

    /**
     * Extra parsing of the ui node in a specific command.
     * @param xmlParser The parser to use
     */
    protected void parseUINode(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        // Override in special commands
    }

    /**
     * Hooks run before the view node is read and after its END_TAG is reached.
     */
    protected void onParsingStarted() {
        // Override in special commands to set custom action before parsing started
    }

    protected void onParsingFinished() {
        // Override in special commands to set custom action after parsing is finished
    }
}
