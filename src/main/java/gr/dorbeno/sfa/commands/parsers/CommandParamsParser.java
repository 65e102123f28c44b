/*
 * Offers two separate ways to read parameters. parseCommandParams walks a pull-parser params
 * element and turns each add child into a CommandParameter, while parseParams collects name and
 * value pairs from the param nodes under a DOM action node.
 */
package gr.dorbeno.sfa.commands.parsers;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class CommandParamsParser {
    public static CommandParamsParser getInstance() {
        return new CommandParamsParser();
    }

    /**
     * Parses the Params node
     * @param xmlParser The parser to use for parsing the commands Params
     * @return A list with the parsed Params
     */
    public ArrayList<CommandParameter> parseCommandParams(XmlPullUtils xmlParser) throws IOException, XmlPullParserException {
        ArrayList<CommandParameter> resultList = new ArrayList<>();

        int eventType;
        while ((eventType = xmlParser.next()) != END_TAG) {
            if (eventType != START_TAG) {
                continue;
            }
            if ("add".equals(xmlParser.getName())) {
                String name = xmlParser.getAttributeValue("name");
                // An add element without a name produces no parameter, but next() still runs, so
                // the parser stays in step with the document.
                if (name != null) {
                    // required defaults as getBoolAttributeValue decides when absent;
                    // default-value may be null.
                    resultList.add(new CommandParameter(name, xmlParser.getBoolAttributeValue("required"),
                            xmlParser.getAttributeValue("default-value")));
                }
                xmlParser.next();
            } else {
                xmlParser.skip();
            }
        }
        return resultList;
    }

    /**
     * Parses the Parameter nodes of the Action
     * @param actionNode The Action node
     */
    public ArrayList<PassedParamForCommand> parseParams(Node actionNode) throws XPathExpressionException {
        ArrayList<PassedParamForCommand> params = new ArrayList<>();
        XmlUtils xmlUtils = new XmlUtils();
        // Only name and value are copied from each node; unlike ActionsParser, no element text is
        // kept.
        NodeList paramNodes = xmlUtils.getNodeList(actionNode, "param");
        Node paramNode;
        PassedParamForCommand param;
        for (int k = 0; k < paramNodes.getLength(); k++) {
            paramNode = paramNodes.item(k);
            param = new PassedParamForCommand();
            param.name = xmlUtils.getAttr(paramNode, "name");
            param.value = xmlUtils.getAttr(paramNode, "value");
            params.add(param);
        }
        return params;
    }
}
