/*
 * Reads a lookup definition from the XML config file at the given path and fills a
 * LookupDefinition from the file's child elements. parse must run before getDefinition, or the
 * definition's fields stay unset. The query comes from element text. The column names, filters and
 * ordering come from each element's "value" attribute. A pre-selected-value element is handed to
 * PreSelectedValueDefinition, which reads it itself.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.lookup;

import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.files.FileUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for lookup definition files.
 */
public class LookupParser {
    private final String mPath;
    public LookupDefinition mDefinition;

    public LookupParser(String path) {
        mPath = path;
        mDefinition = new LookupDefinition();
    }

    /**
     * Parses the XML definition file.
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    public void parse() throws IOException, XmlPullParserException {
        XmlPullUtils pUtils = new XmlPullUtils();
        String def = FileUtils.readConfigFile(mPath);
        pUtils.createParser(def);

        // Loops over the child elements until an end tag is reached. Events that are not start
        // tags are passed over. Each known element is read and the parser then moves one event on.
        // Unknown elements are skipped whole, so their children are not mistaken for lookup
        // fields.
        while (pUtils.next() != XmlPullParser.END_TAG) {
            if (pUtils.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = pUtils.getName();
            // Element names are matched exactly, so the case of each name matters.
            if ("query".equals(name)) {
                mDefinition.query = pUtils.getElementText(name);
                pUtils.next();
            } else if ("initialValueField".equals(name)) {
                mDefinition.initialDataColumn = pUtils.getAttributeValue ("value");
                pUtils.next();
            } else if ("valueField".equals(name)) {
                mDefinition.dataColumn = pUtils.getAttributeValue ("value");
                pUtils.next();
            } else if ("searchField".equals(name)) {
                mDefinition.searchColumn = pUtils.getAttributeValue ("value");
                pUtils.next();
            } else if ("displayField".equals(name)) {
                mDefinition.displayColumn = pUtils.getAttributeValue ("value");
                pUtils.next();
            } else if ("defaultFilters".equals(name)) {
                mDefinition.defaultFilters = pUtils.getAttributeValue ("value");
                pUtils.next();
            } else if ("orderBy".equals(name)) {
                mDefinition.orderBy = pUtils.getAttributeValue ("value");
                pUtils.next();
            } else if ("pre-selected-value".equals(name)) {
                // The constructor reads this element's attributes and text, so the parser is
                // expected to be on its start tag.
                mDefinition.preSelectedValueDefinition = new PreSelectedValueDefinition(pUtils);
                pUtils.next();
            } else {
                pUtils.skip();
            }
        }
    }

    /**
     * Gets the lookup definition
     *
     * @return the parsed definition
     */
    public LookupDefinition getDefinition() {
        return mDefinition;
    }
}
