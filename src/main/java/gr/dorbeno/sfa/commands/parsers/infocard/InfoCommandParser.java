/*
 * Parses a command's UI node into an InfoCardViewDefinition. onParsingStarted creates the
 * definition from the base parser's command path and must run before parseUINode. parseUINode
 * looks for item elements of type infoCard, and parseSubItems hands each InfoDetail subView to an
 * InfoDetailParser in EDIT mode and adds the result to the definition. Callers read the definition
 * through getmDefinition, while createCommand returns no command.
 */
package gr.dorbeno.sfa.commands.parsers.infocard;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;
import gr.dorbeno.sfa.commands.parsers.CommandParser;
import gr.dorbeno.sfa.screens.details.InfoCardViewDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InfoCommandParser extends CommandParser {

    /**
     * Null until onParsingStarted runs; parseSubItems adds to it, so parsing without that call
     * throws NullPointerException.
     */
    private InfoCardViewDefinition mDefinition;

    @Override
    protected void onParsingStarted() {
        super.onParsingStarted();
        // The command path is the one held by the base parser.
        mDefinition = new InfoCardViewDefinition(super.mCommandPath);
    }

    @Override
    protected void parseUINode(XmlPullUtils puller) throws IOException, XmlPullParserException {

        // Only direct children of the UI node are examined.
        while (puller.next() != XmlPullParser.END_TAG) {
            if (puller.getEventType() != XmlPullParser.START_TAG) continue;

            if ("item".equals(puller.getName())) {
                String typeOfItem = puller.getAttributeValue("type");
                // The match ignores case, so infoCard and INFOCARD both select the item.
                if ("infoCard".equalsIgnoreCase(typeOfItem)) {
                    parseSubItems(puller);
                }

                puller.next(); // move on </item>
            } else {
                puller.skip();  // ignore any additional tag
            }
        }
    }

    private void parseSubItems(XmlPullUtils puller) throws IOException, XmlPullParserException {
        while (puller.next() != XmlPullParser.END_TAG) {
            if (puller.getEventType() != XmlPullParser.START_TAG) continue;

            if ("subView".equals(puller.getName())) {
                String typeOfView = puller.getAttributeValue("type");  //InfoDetail
                // Other subView types are not parsed and add nothing to the definition.
                if ("InfoDetail".equalsIgnoreCase(typeOfView)) {
                    InfoDetailParser infoDetailParser = new InfoDetailParser();
                    infoDetailParser.parse(puller, DetailViewMode.EDIT);

                    // The cast requires InfoDetailParser to have produced a DetailInfoDefinition;
                    // any other kind throws ClassCastException here.
                    DetailInfoDefinition infoDefinition =  (DetailInfoDefinition )infoDetailParser.definition;
                    mDefinition.add(infoDefinition);


                }
                puller.next(); // move on </subView>
            } else {
                puller.skip();  // ignore any additional tag
            }
        }
    }

    @Override
    protected void onParsingFinished() {
        super.onParsingFinished();
    }

    @Override
    public AppCommand createCommand() {
        return null;
    }

    public InfoCardViewDefinition getmDefinition() {
        return mDefinition;
    }
}
