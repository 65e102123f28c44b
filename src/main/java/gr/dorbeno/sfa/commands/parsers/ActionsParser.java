/*
 * Builds ContextAction objects from an actions element read with a pull parser. parseActions walks
 * the top-level action children and hands each to createAction, which reads the element's
 * attributes and then calls parseActionSubItems for nested params, actions, exception, variables
 * and entity elements; nested actions recurse into createAction. Top-level ids come from a local
 * counter, while nested ids come from the static subActionID, which parseActions reseeds before
 * each top-level action. Every loop follows one rule: consume children until the current element's
 * END_TAG and stop there.
 */
package gr.dorbeno.sfa.commands.parsers;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableDefinition;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.valueselectors.EvaluatorParser;
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser of Actions
 */
public class ActionsParser {

    /**
     * Static, so it is shared by every instance getInstance returns; top-level action n sets it to
     * n*100, so that action's nested actions get ids n*100+1, n*100+2 and so on, across all
     * nesting depths.
     */
    private static int subActionID = 1;

    public static ActionsParser getInstance() {
        return new ActionsParser();
    }

    /**
     * Parses the Actions node
     * @param xmlParser The parser to use for parsing the actions
     * @return A list of ContextAction objects for the parsed actions
     */
    public ArrayList<ContextAction> parseActions(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        // Top-level ids start at 1 and rise by one per action element, in document order.
        int counter = 1;
        ArrayList<ContextAction> res = new ArrayList<>();
        int eventType;
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            // Tag names match case-insensitively; any other child element is skipped whole.
            if ("action".equalsIgnoreCase(xmlParser.getName())) {
                // Example: for the second action, subActionID becomes 200, so its first nested
                // action gets id 201.
                subActionID = counter * 100;
                res.add(createAction(xmlParser, counter++));
                // createAction returns with the parser on the action's END_TAG; this next() steps
                // past it before the loop reads on.
                xmlParser.next();
            } else {
                xmlParser.skip();
            }
        }
        return res;
    }


    /**
     * Creates and returns a ContextAction, parsing the given node
     * @param xmlParser Node to parse in order to create the action
     * @return The new ContextAction
     */
    public ContextAction createAction(XmlPullUtils xmlParser, int counter) throws IOException, XmlPullParserException {
        ContextAction action = new ContextAction();

        action.id = counter;
        // A pull parser can read attributes only while positioned on the START_TAG, so all
        // attribute reads must happen before parseActionSubItems moves the parser into the
        // children.
        action.title = xmlParser.getAttributeValue("title");

        //Get the command name
        action.command = xmlParser.getAttributeValue("command");

        action.icon = xmlParser.getAttributeValue("icon");
        action.actionName = xmlParser.getAttributeValue("actionName");
        action.visible = xmlParser.getBoolAttributeValue("visible", true);
        action.requiredSave = xmlParser.getBoolAttributeValue("requiredSave", false);
        // enabledStr keeps the raw attribute text, defaulting to "true", alongside the parsed
        // boolean in enabled.
        action.enabledStr = xmlParser.getAttributeValue("enabled", "true");
        action.enabled = xmlParser.getBoolAttributeValue("enabled", true);
        action.commandType = xmlParser.getAttributeValue("commandType");
        // autoShow can be true only when commandType is showEdit in any letter case and the
        // autoShow attribute is true.
        action.autoShow = action.commandType != null && action.commandType.equalsIgnoreCase("showEdit")
                && xmlParser.getBoolAttributeValue("autoShow");
        action.sendOnSave = xmlParser.getBoolAttributeValue("sendOnSave", false);
        action.ignoreContextRow = xmlParser.getBoolAttributeValue("ignoreRow", false);
        action.visibleStr = xmlParser.getAttributeValue("visible", "true");
        // A leading "!" negates the rest: "!true" becomes "false" and "!false" becomes "true"; any
        // other text after "!" parses as false, so "!abc" becomes "true".
        if (action.visibleStr != null && action.visibleStr.startsWith("!")) {
            action.visibleStr = String.valueOf(!Boolean.parseBoolean(action.visibleStr.substring(1)));
        }
        String showOnAtt = xmlParser.getAttributeValue("showOn");
        // A missing showOn attribute means OPEN only; a present attribute starts from 0 and
        // collects flags from the tokens.
        action.showOn = ContextAction.OPEN;
        if (showOnAtt != null) {
            action.showOn = 0;
            // Example: "#Saved|#Sent" loses its "#" marks, is lowercased and split on "|" into
            // saved and sent, giving SAVED | SENT; unknown tokens add nothing, so an attribute
            // made only of unknown tokens leaves 0.
            List<String> showOn = Arrays.asList(showOnAtt.replace("#", "").toLowerCase(Locale.ENGLISH).split("\\|"));
            if (showOn.contains("saved")) {
                action.showOn = (byte) (action.showOn | ContextAction.SAVED);
            }
            if (showOn.contains("calculated")) {
                action.showOn = (byte) (action.showOn | ContextAction.CALCULATED);
            }
            // Both pending and modified set the same PENDING flag.
            if (showOn.contains("pending") || showOn.contains("modified")) {
                action.showOn = (byte) (action.showOn | ContextAction.PENDING);
            }
            if (showOn.contains("open")) {
                action.showOn = (byte) (action.showOn | ContextAction.OPEN);
            }
            if (showOn.contains("sent")) {
                action.showOn = (byte) (action.showOn | ContextAction.SENT);
            }
            if (showOn.contains("localsaved")) {
                action.showOn = (byte) (action.showOn | ContextAction.LOCAL_SAVED);
            }
            if (showOn.contains("deliverable")) {
                action.showOn = (byte) (action.showOn | ContextAction.DELIVERABLE);
            }
        }
        action.hideOnMultiSelection = xmlParser.getBoolAttributeValue("hideOnMultiSelection", true);
        action.noHistory = xmlParser.getBoolAttributeValue("noHistory");

        action.iconAndText = xmlParser.getBoolAttributeValue("iconAndText");

        action.pickingTarget = xmlParser.getAttributeValue("picking-target-tab");
        action.voice = xmlParser.getAttributeValue("voice");

        String nCopies = xmlParser.getAttributeValue("copies");
        // Missing, blank, negative or unparsable values all give 1; zero is kept. Example: "-3"
        // gives 1, "abc" gives 1, "0" gives 0, "5" gives 5.
        if (!StringExtKt.isNullOrBlank(nCopies)) {
            try {
                if (Integer.parseInt(nCopies) < 0) {
                    action.copies = 1;
                } else {
                    action.copies = Integer.parseInt(nCopies);
                }
            } catch (Exception e) {
                action.copies = 1;
            }
        } else {
            action.copies = 1;
        }

        parseActionSubItems(xmlParser, action);

        // Runs after parseActionSubItems, so the action's variables list is already filled when it
        // is called.
        action.resolveVariables(null, false);

        return action;
    }

    /**
     * Parses the sub items of an action but the command params node
     * @param xmlParser The parser to use for parsing the action
     * @param baseAction The action to add the parsed elements
     */
    private void parseActionSubItems(XmlPullUtils xmlParser, ContextAction baseAction) throws IOException, XmlPullParserException {
        int eventType;
        ArrayList<PassedParamForCommand> parsedParams = new ArrayList<>();
        ArrayList<ContextAction> parsedActions = new ArrayList<>();
        ArrayList<VariableDefinition> variables = new ArrayList<>();
        SelectorsGroupDefinition exception = null;
        // Ends when next() returns the action's own END_TAG, because each child branch leaves the
        // parser on that child's END_TAG or skips it whole.
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            String curTag = xmlParser.getName();
            if ("param".equalsIgnoreCase(curTag)) {
                PassedParamForCommand param = new PassedParamForCommand();
                param.name = xmlParser.getAttributeValue("name");
                param.value = xmlParser.getAttributeValue("value");
                param.text = xmlParser.getElementText("param");
                parsedParams.add(param);
                xmlParser.next();
            } else if ("action".equalsIgnoreCase(curTag)) {
                // Nested actions take the next shared subActionID, and they recurse into
                // createAction, so their own children are parsed the same way.
                parsedActions.add(createAction(xmlParser, ++subActionID));
                xmlParser.next();
            } else if ("exception".equalsIgnoreCase(curTag)) {
                exception = EvaluatorParser.getInstance().parse(xmlParser);
                xmlParser.next();
            } else if ("variables".equalsIgnoreCase(curTag)) {
                variables = parseVariables(xmlParser);
                xmlParser.next();
            } else if ("entity".equalsIgnoreCase(curTag)) {
                baseAction.entities.add(CommandEntityParser.parse(xmlParser));
                xmlParser.next();
            } else {
                xmlParser.skip();
            }
        }
        // Params, sub-actions and variables are built into locals and then replace the action's
        // lists, while entities are appended straight to baseAction.entities.
        baseAction.params.clear();
        baseAction.params.addAll(parsedParams);
        baseAction.subActions.clear();
        baseAction.subActions.addAll(parsedActions);
        baseAction.variables.clear();
        baseAction.variables.addAll(variables);
        // exception stays null when there is no exception element; if several appear, the last one
        // wins, and the same holds for variables.
        baseAction.exception = exception;
    }

    private ArrayList<VariableDefinition> parseVariables(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        int eventType;
        ArrayList<VariableDefinition> resultList = new ArrayList<>();
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            // Unlike the other tags in this parser, "variable" must match case-sensitively; any
            // other child is skipped.
            if ("variable".equals(xmlParser.getName())) {
                resultList.add(new VariableDefinition(xmlParser));
                xmlParser.next(); // move to END_TAG
            } else {
                xmlParser.skip();
            }
        }
        return resultList;
    }

}
