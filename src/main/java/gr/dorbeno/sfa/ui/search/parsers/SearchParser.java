package gr.dorbeno.sfa.ui.search.parsers;

import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ComboQueryParam;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.files.FileUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a search definition. Params come from the current element, and the items come from the
 * config file named by its "file" attribute.
 */
public class SearchParser {

    // --------- Variables ------------------

    private ArrayList<GeneralSearchItemDefinition> mDefinitions;
    private ArrayList<ComboQueryParam> mQueryParams;

    // --------- Constructors ---------------

    private SearchParser() {
    }

    /**
     * Each instance holds the state of one parse; a new parse resets both lists.
     */
    public static SearchParser newInstance() {
        return new SearchParser();
    }

    // --------- Public methods -------------

    public ArrayList<GeneralSearchItemDefinition> parse(XmlPullUtils xml) throws IOException, XmlPullParserException {
        mDefinitions = new ArrayList<>();
        mQueryParams = new ArrayList<>();

        // get file for definition from "file" attribute
        String filename = xml.getAttributeValue("file");

        // first get parameters of search xml
        parseParams(xml);

        // choose file to read definitions from
        XmlPullUtils pull = new XmlPullUtils();
        // Placeholders such as [[name]] in the file text are replaced by the param values before
        // parsing. A param named "x" with value "5" turns "[[x]]" into "5". A null param value
        // makes replace throw.
        String xmltext = FileUtils.readConfigFile(filename);
        // after parsing params, replace them in xmltext
        for (ComboQueryParam param : mQueryParams) {
            xmltext = xmltext.replace("[[" + param.name + "]]", param.value);
        }

        pull.createParser(xmltext);
        pull.drillToChild("items");

        // Only "item" children of "items" become definitions. Any other element is skipped whole.
        while (pull.next() != XmlPullParser.END_TAG) {
            if (pull.getEventType() != XmlPullParser.START_TAG)
                continue;

            String child_name = pull.getName();
            // "item" tags should be parsed in separate SearchItemParsers
            if ("item".equals(child_name)) {

                GeneralSearchItemParser itemParser = new GeneralSearchItemParser();
                itemParser.parse(pull);
                GeneralSearchItemDefinition item = itemParser.getItemDefinition();
                if (item != null) {
                    mDefinitions.add(item);
                }
                pull.next(); // now next event is the end tag of the item. Need to
                // skip that too so that while loop won't break.

            } else { // All child tags should be item tags, if something is
                // different skip it.
                pull.skip();
            }
        }

        // resolve bindings, get parents etc.
        resolveBindings();

        return mDefinitions;
    }

    /**
     * Collects "param" children up to the end tag of the current element. Other children are
     * skipped.
     */
    private void parseParams(XmlPullUtils xml) throws IOException, XmlPullParserException {
        while (xml.next() != XmlPullParser.END_TAG) {
            if (xml.getEventType() != XmlPullParser.START_TAG)
                continue;

            String child_name = xml.getName();
            if ("param".equals(child_name)) {
                ComboQueryParam param = new ComboQueryParam();

                param.name = xml.getAttributeValue("name");
                param.value = xml.getAttributeValue("value");
                mQueryParams.add(param);

                xml.next(); // now next event is the end tag of the item. Need to
                // skip that too so that while loop won't break.
            } else {
                xml.skip();
            }
        }
    }

    // --------- Private methods ------------
    // gets bindings from definitions (parent-child), and defines their
    // relationships
    private void resolveBindings() {
        // With fewer than two items no parent/child pair can exist.
        if (mDefinitions == null || mDefinitions.size() < 2)
            return;

        for (GeneralSearchItemDefinition def : mDefinitions) {
            if (StringExtKt.isNullOrBlank(def.id)) {
                continue;
            }
            String parentId = def.binding_parentItem;

            if (StringExtKt.isNullOrBlank(parentId)) {
                continue;
            }
            // A parent id that matches no item is ignored silently. If several items share an id,
            // the first match wins.
            GeneralSearchItemDefinition parentDef = getDefinitionByID(parentId);

            if (parentDef != null) {
                parentDef.addDependedChild(def);
            }

        }

    }

    private GeneralSearchItemDefinition getDefinitionByID(String id) {
        for (GeneralSearchItemDefinition def : mDefinitions) {

            // def.id is never null here, because the item parser always assigns an id.
            if (def.id.equals(id)) {
                return def;
            }
        }
        return null;
    }
}
