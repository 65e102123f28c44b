/*
 * Reads a table definition XML string with a pull parser and collects its index definitions into a
 * list that callers fetch afterwards. parse drives the walk and descends from the TableDef root
 * into Indexes, IndexDef and Columns through parseIndexes and parseIndexColumns, all sharing one
 * parser positioned on the current element. Each nesting level loops until its own end tag, and
 * any element it does not recognise is passed to XmlUtils.skip. Call parse before getIndexInfos,
 * because each parse clears the list that the previous one filled.
 */
package gr.dorbeno.sfa.db.schema.parsers;

import android.util.Xml;

import gr.dorbeno.sfa.db.schema.data.IndexInfo;
import gr.dorbeno.sfa.utils.ValueUtils;
import gr.dorbeno.sfa.utils.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses xml tbl file and shares the index info.
 */
public class TblFileParser {

    /**
     * Result list, reused across parse calls and returned directly by getIndexInfos.
     */
    private ArrayList<IndexInfo> mIndexes = new ArrayList<>();


    /**
     * Parses the xml and sets up the index info.
     *
     * @param xml Xml as string
     */
    public void parse(String xml) {
        // Clears previous results first, so a failed parse leaves only what was read before the
        // failure.
        mIndexes.clear();
        // Drops any text before the first '<'. A string with no '<' gives -1 here, and substring
        // then throws outside the try, so that exception reaches the caller.
        int start = xml.indexOf('<');
        xml = xml.substring(start);
        StringReader stringReader = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            stringReader = new StringReader(xml);
            parser.setInput(stringReader);
            parser.nextTag();
            XmlUtils xmlUtils = new XmlUtils(parser);
            // The root element must be TableDef. Otherwise require throws, the catch below prints
            // it, and the list stays empty.
            parser.require(XmlPullParser.START_TAG, null, "TableDef");
            // This loop ends at the first end tag met at this level, which is the closing TableDef
            // tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "Indexes":
                        parseIndexes(parser);
                        break;
                    default:
                        xmlUtils.skip();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stringReader != null)
                stringReader.close();
        }
    }


    /**
     * Parses the list of indexes.
     *
     * @param parser Xml parser
     * @throws IOException            Parsing exception
     * @throws XmlPullParserException Parsing exception
     */
    private void parseIndexes(XmlPullParser parser) throws IOException, XmlPullParserException {
        XmlUtils xmlUtils = new XmlUtils(parser);
        // Each IndexDef yields one IndexInfo. For example, an IndexDef holding Name IX_A, IsUnique
        // true and Columns with two IndexColumnDef names adds one entry with name IX_A, isUnique
        // from ValueUtils.getBool, and a two-item column list.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "IndexDef":
                    IndexInfo info = new IndexInfo();
                    // Reads the children of one IndexDef in any order. A child that appears twice
                    // overwrites the earlier value, and missing children leave IndexInfo at its
                    // defaults.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        switch (parser.getName()) {
                            case "IsUnique":
                                info.isUnique = ValueUtils.getBool(xmlUtils.getElementText(parser.getName()));
                                break;
                            case "Name":
                                info.name = xmlUtils.getElementText(parser.getName());
                                break;
                            case "Columns":
                                info.columns = parseIndexColumns(parser);
                                break;
                            default:
                                xmlUtils.skip();
                                break;
                        }
                    }
                    // The entry is added only after its closing IndexDef tag has been consumed.
                    mIndexes.add(info);
                    break;
                default:
                    xmlUtils.skip();
                    break;
            }
        }
    }


    /**
     * Parses each index as thru the list of columns of this index.
     *
     * @param parser Xml parser
     * @return List of columns as strings
     * @throws IOException            Parsing exception
     * @throws XmlPullParserException Parsing exception
     */
    private ArrayList<String> parseIndexColumns(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Flattens the Name of every IndexColumnDef into one list, in document order. An
        // IndexColumnDef without a Name adds nothing, and an empty Columns element returns an
        // empty list.
        ArrayList<String> cols = new ArrayList<>();
        XmlUtils xmlUtils = new XmlUtils(parser);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "IndexColumnDef":
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        switch (parser.getName()) {
                            case "Name":
                                String name = xmlUtils.getElementText(parser.getName());
                                cols.add(name);
                                break;
                            default:
                                xmlUtils.skip();
                                break;
                        }
                    }
                    break;
                default:
                    xmlUtils.skip();
                    break;
            }
        }
        return cols;
    }


    /**
     * Gets the index list
     *
     * @return {@link IndexInfo} list
     */
    public ArrayList<IndexInfo> getIndexInfos() {
        return mIndexes;
    }


}
