/*
 * Turns a new document definition into a NewDocumentCommand. parseUINode reads the document type
 * and id from an item of type document, then parseSubItems scans that item's subItems child for
 * the file paths of a details command and a list command. onParsingFinished adds the parameters,
 * the title attribute and the actions.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewDocumentCommandParser extends CommandParser {

    private NewDocumentCommand mCommand;

    @Override
    public AppCommand createCommand() {
        return mCommand;
    }

    @Override
    protected void onParsingStarted() {
        super.onParsingStarted();
        mCommand = new NewDocumentCommand(mCommandPath);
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
                if ("document".equalsIgnoreCase(type)) {
                    mCommand.type = xml.getAttributeValue("document-type");
                    mCommand.documentID = xml.getAttributeValue("document-id");
                    // A null or blank document-id marks a new document: a random UUID becomes its
                    // id and isNew is set. When an id is given, isNew is left as it was.
                    if (StringExtKt.isNullOrBlank(mCommand.documentID)) {
                        mCommand.documentID = UUID.randomUUID().toString();
                        mCommand.isNew = true;
                    }

                    parseSubItems(xml);
                }

                xml.next(); // to skip ending tag
            } else {
                xml.skip();
            }
        } while (true);
    }

    private void parseSubItems(final XmlPullUtils xml) throws IOException, XmlPullParserException {
        // The item children read below are those found after moving into subItems.
        xml.drillToChild("subItems");

        do {
            if (xml.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("item".equals(xml.getName())) {
                String type = xml.getAttributeValue("type");
                // Type matching ignores case. When one type repeats, the last filepath wins, and
                // items of other types are ignored.
                if ("details".equalsIgnoreCase(type)) {
                    mCommand.detailsCommandPath = xml.getAttributeValue("filepath");
                } else if ("list".equalsIgnoreCase(type)) {
                    mCommand.listCommandPath = xml.getAttributeValue("filepath");
                }

                xml.next(); // to skip ending tag
            } else {
                xml.skip();
            }
        } while (true);
        // Moves one event past the end tag that stopped the loop before control returns to
        // parseUINode.
        xml.next();
    }

    @Override
    protected void onParsingFinished() {
        super.onParsingFinished();
        mCommand.commandParams = mCommandParameters;
        processAttributes();
        mCommand.setActions(mCommandActions);
    }

    private void processAttributes() {
        CommandAttribute titleAttr = getCommandAttribute("title");
        // The title stays unset when the attribute is absent.
        if (titleAttr != null) {
            mCommand.title = titleAttr.value;
        }
    }
}
