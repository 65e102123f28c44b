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
     * Shared across all parses: it seeds sub-action ids from the parent's counter, so sub-actions
     * of action 3 get 301, 302 and so on. Being static, it is not safe for concurrent parses.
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
        // Top-level action ids start at 1 and follow document order.
        int counter = 1;
        ArrayList<ContextAction> res = new ArrayList<>();
        int eventType;
        // Reads children until the closing tag of the actions node; unknown elements are skipped
        // whole.
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            if ("action".equalsIgnoreCase(xmlParser.getName())) {
                // Reset before each top-level action so its nested actions number from counter *
                // 100 + 1.
                subActionID = counter * 100;
                res.add(createAction(xmlParser, counter++));
                // Step past the action's END_TAG so the loop resumes at the next sibling.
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
        ContextAction mTempAction = new ContextAction();

        mTempAction.id = counter;
        mTempAction.title = xmlParser.getAttributeValue("title");

        //Get the command name
        mTempAction.command = xmlParser.getAttributeValue("command");

        mTempAction.icon = xmlParser.getAttributeValue("icon");
        mTempAction.actionName = xmlParser.getAttributeValue("actionName");
        mTempAction.visible = xmlParser.getBoolAttributeValue("visible", true);
        mTempAction.requiredSave = xmlParser.getBoolAttributeValue("requiredSave", false);
        // The raw text is kept next to the parsed boolean so an expression, not only true or
        // false, can be evaluated later.
        mTempAction.enabledStr = xmlParser.getAttributeValue("enabled", "true");
        mTempAction.enabled = xmlParser.getBoolAttributeValue("enabled", true);
        mTempAction.commandType = xmlParser.getAttributeValue("commandType");
        // autoShow only takes effect for the "showEdit" command type, whatever the attribute says.
        mTempAction.autoShow = mTempAction.commandType != null && mTempAction.commandType.equalsIgnoreCase("showEdit")
                && xmlParser.getBoolAttributeValue("autoShow");
        mTempAction.sendOnSave = xmlParser.getBoolAttributeValue("sendOnSave", false);
        mTempAction.ignoreContextRow = xmlParser.getBoolAttributeValue("ignoreRow", false);
        mTempAction.visibleStr = xmlParser.getAttributeValue("visible", "true");
        // A leading "!" negates a literal: "!true" becomes "false". Any text after "!" that is not
        // "true" becomes "true".
        if (mTempAction.visibleStr != null && mTempAction.visibleStr.startsWith("!")) {
            mTempAction.visibleStr = String.valueOf(!Boolean.parseBoolean(mTempAction.visibleStr.substring(1)));
        }
        String showOnAtt = xmlParser.getAttributeValue("showOn");
        // Without showOn the action shows only in the open state (bit 1). With it, the mask starts
        // at 0 and each listed state adds a bit: "open|saved" gives 1 | 8 = 9. "#" characters are
        // dropped, matching ignores case, and unknown names add nothing.
        mTempAction.showOn = 1;
        if (showOnAtt != null) {
            mTempAction.showOn = 0;
            List<String> showOn = Arrays.asList(showOnAtt.replace("#", "").toLowerCase(Locale.ENGLISH).split("\\|"));
            if (showOn.contains("saved")) {
                mTempAction.showOn = (byte) (mTempAction.showOn | 8);
            }
            if (showOn.contains("calculated")) {
                mTempAction.showOn = (byte) (mTempAction.showOn | 2);
            }
            // "pending" and "modified" share bit 4.
            if (showOn.contains("pending") || showOn.contains("modified")) {
                mTempAction.showOn = (byte) (mTempAction.showOn | 4);
            }
            if (showOn.contains("open")) {
                mTempAction.showOn = (byte) (mTempAction.showOn | 1);
            }
            if (showOn.contains("sent")) {
                mTempAction.showOn = (byte) (mTempAction.showOn | 0x10);
            }
            if (showOn.contains("localsaved")) {
                mTempAction.showOn = (byte) (mTempAction.showOn | 0x20);
            }
            if (showOn.contains("deliverable")) {
                mTempAction.showOn = (byte) (mTempAction.showOn | 0x40);
            }
        }
        mTempAction.hideOnMultiSelection = xmlParser.getBoolAttributeValue("hideOnMultiSelection", true);
        mTempAction.noHistory = xmlParser.getBoolAttributeValue("noHistory");

        mTempAction.iconAndText = xmlParser.getBoolAttributeValue("iconAndText");

        mTempAction.pickingTarget = xmlParser.getAttributeValue("picking-target-tab");
        mTempAction.voice = xmlParser.getAttributeValue("voice");

        String nCopies = xmlParser.getAttributeValue("copies");
        // Blank, unparsable or negative copies fall back to 1; zero is kept.
        if (!StringExtKt.isNullOrBlank(nCopies)) {
            try {
                if (Integer.parseInt(nCopies) < 0) {
                    mTempAction.copies = 1;
                } else {
                    mTempAction.copies = Integer.parseInt(nCopies);
                }
            } catch (Exception e) {
                mTempAction.copies = 1;
            }
        } else {
            mTempAction.copies = 1;
        }

        parseActionSubItems(xmlParser, mTempAction);

        // Variables are resolved here with no row and the false flag, once the sub-items have been
        // parsed.
        mTempAction.resolveVariables(null, false);

        return mTempAction;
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
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            String curTag = xmlParser.getName();
            if ("param".equalsIgnoreCase(curTag)) {
                PassedParamForCommand param = new PassedParamForCommand();
                param.name = xmlParser.getAttributeValue("name");
                param.value = xmlParser.getAttributeValue("value");
                // The element text is read as well as the name and value attributes.
                param.text = xmlParser.getElementText("param");
                parsedParams.add(param);
                xmlParser.next();
            } else if ("action".equalsIgnoreCase(curTag)) {
                // Nested actions share the static sub-action counter, so numbering continues
                // across nesting levels.
                parsedActions.add(createAction(xmlParser, ++subActionID));
                xmlParser.next();
            } else if ("exception".equalsIgnoreCase(curTag)) {
                exception = EvaluatorParser.getInstance().parse(xmlParser);
                xmlParser.next();
            } else if ("variables".equalsIgnoreCase(curTag)) {
                // A second variables element replaces the first instead of adding to it.
                variables = parseVariables(xmlParser);
                xmlParser.next();
            } else if ("entity".equalsIgnoreCase(curTag)) {
                baseAction.entities.add(CommandEntityParser.parse(xmlParser));
                xmlParser.next();
            } else {
                xmlParser.skip();
            }
        }
        baseAction.params.clear();
        baseAction.params.addAll(parsedParams);
        baseAction.subActions.clear();
        baseAction.subActions.addAll(parsedActions);
        baseAction.variables.clear();
        baseAction.variables.addAll(variables);
        baseAction.exception = exception;
    }

    private ArrayList<VariableDefinition> parseVariables(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        int eventType;
        ArrayList<VariableDefinition> resultList = new ArrayList<>();
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            // Unlike the other tag checks, this match is case-sensitive.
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
