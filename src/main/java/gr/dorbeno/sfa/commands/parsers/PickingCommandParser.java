/*
 * Builds a PickingCommand from XML. onParsingStarted creates the command for mCommandPath, and
 * parseUINode walks the UI node's children. For each item whose type is "picking" (in any case),
 * parseSubItems turns each subView of type "screen" into a PickScreenInfo and appends it to
 * screens; other elements are skipped. createCommand returns that same instance, so it is null
 * until onParsingStarted has run.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.PickingCommand;
import gr.dorbeno.sfa.commands.appcommands.components.PickScreenInfo;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PickingCommandParser extends CommandParser {

    private PickingCommand mCommand;

    @Override
    public AppCommand createCommand() {
        return mCommand;
    }

    @Override
    protected void onParsingStarted() {
        super.onParsingStarted();
        mCommand = new PickingCommand(mCommandPath);
    }

    @Override
    protected void parseUINode(XmlPullUtils parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            // Only START_TAG events are acted on; text and other events are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("item".equals(name)) {
                String type = parser.getAttributeValue("type");
                if ("picking".equalsIgnoreCase(type)) {
                    parseSubItems(parser);
                }
                parser.next();
            } else {
                parser.skip();
            }
        }
    }

    /**
     * Requires mCommand to exist, since it appends directly to mCommand.screens. For example,
     * <item type="Picking"><subView type="Screen"/></item> adds one screen.
     */
    private void parseSubItems(XmlPullUtils parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("subView".equals(name)) {
                String type = parser.getAttributeValue("type");
                // Subviews of any other type are not turned into screens.
                if ("screen".equalsIgnoreCase(type)) {
                    var pickScreenParser = PickScreenInfoParser.newInstance();
                    var pickScreenInfo = pickScreenParser.parse(parser);
                    mCommand.screens.add(pickScreenInfo);
                }
                parser.next();
            } else {
                parser.skip();
            }
        }
    }
}
