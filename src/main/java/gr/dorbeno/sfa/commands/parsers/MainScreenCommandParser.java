/*
 * Builds a MainCommand from a main screen definition. parseUINode looks for an item of type
 * mainScreen. Its widget children become WidgetInfo entries and its action element is handed to
 * ActionsParser. onParsingFinished replaces the command made in onParsingStarted with a new
 * MainCommand built from the id and title attributes, the actions and the collected widgets. So
 * createCommand returns the full command only after parsing has finished.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.appcommands.MainCommand;
import gr.dorbeno.sfa.commands.appcommands.WidgetInfo;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MainScreenCommandParser extends CommandParser {

    /**
     * Collects widgets in document order; onParsingFinished hands them to the final MainCommand.
     */
    private final List<WidgetInfo> mWidgets = new ArrayList<>();
    private MainCommand mCommand;

    @Override
    public AppCommand createCommand() {
        return mCommand;
    }

    @Override
    protected void onParsingStarted() {
        super.onParsingStarted();
        mCommand = new MainCommand(mCommandPath);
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
                if ("mainScreen".equalsIgnoreCase(type)) {
                    parseMainScreenNode(xml);
                }

                xml.next(); // to skip ending tag
            } else {
                xml.skip();
            }
        } while (true);
    }

    /**
     * Parses the widgets and actions of a mainScreen item.
     */
    private void parseMainScreenNode(final XmlPullUtils xml) throws IOException, XmlPullParserException {
        do {
            if (xml.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagType = xml.getName();
            if ("widget".equals(tagType)) {
                parseWidget(xml);

                // Consumes the widget's end tag so that the END_TAG check above does not end the
                // mainScreen scan early.
                xml.next(); // to skip ending tag
            } else if ("action".equalsIgnoreCase(tagType)) {
                // Each action element replaces the actions parsed so far, so only the last one is
                // kept.
                mCommandActions = ActionsParser.getInstance().parseActions(xml);
            } else {
                xml.skip();
            }
        } while (true);
    }

    private void parseWidget(final XmlPullUtils xml) {
        WidgetInfo widgetInfo = new WidgetInfo(xml);
        mWidgets.add(widgetInfo);
    }

    @Override
    protected void onParsingFinished() {
        super.onParsingFinished();

        String id = getCommandAttributeValue("id");
        String title = getCommandAttributeValue("title");

        // Replaces the placeholder command from onParsingStarted, so only this object carries the
        // widgets, id and title.
        mCommand = new MainCommand(mCommandPath, id, title, mCommandActions, mWidgets);
        mCommand.commandParams = mCommandParameters;
    }
}
