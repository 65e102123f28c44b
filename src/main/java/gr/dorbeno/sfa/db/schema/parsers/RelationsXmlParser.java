/*
 * Reads relation definitions from XML rooted at ArrayOfRelationshipDef and collects one DBRelation
 * per RelationshipDef element. parse resets the list, then walks the root's children with a pull
 * parser. parseRelation reads one relationship's name, parent and child tables, and the parent and
 * child fields nested under Constraints/ConstraintDef. Unknown elements are skipped whole. Errors
 * inside the try block are printed and swallowed, so getRelations then holds whatever was parsed
 * before the failure.
 */
package gr.dorbeno.sfa.db.schema.parsers;

import gr.dorbeno.sfa.db.schema.data.DBRelation;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RelationsXmlParser {
    /**
     * Reused across parse calls, cleared at the start of each, and returned live by getRelations.
     */
    private final ArrayList<DBRelation> mDBRelations;

    public RelationsXmlParser() {
        this.mDBRelations = new ArrayList<>();
    }

    public void parse(String xmlData) {

        /* Skip anything before the first '<' so parsing starts at the XML */
        mDBRelations.clear();
        // Text with no '<' makes indexOf return -1, and substring then throws outside the try
        // block, so that error reaches the caller.
        final int xmlStart = xmlData.indexOf('<');
        xmlData = xmlData.substring(xmlStart);

        try {
            final XmlPullUtils xmlUtils = new XmlPullUtils();
            xmlUtils.createParser(xmlData);
            xmlUtils.require(XmlPullParser.START_TAG, null, "ArrayOfRelationshipDef");
            // The first END_TAG seen here is the root's closing tag, because parseRelation or skip
            // consumes each child element up to its own end tag.
            while (xmlUtils.next() != XmlPullParser.END_TAG) {
                if (xmlUtils.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = xmlUtils.getName();
                if (name.equals("RelationshipDef")) {
                    // parseRelation returns on the RelationshipDef end tag; the loop's next()
                    // steps past it.
                    mDBRelations.add(parseRelation(xmlUtils));
                } else {
                    xmlUtils.skip();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the parser on a RelationshipDef start tag and returns on its end tag. Child elements
     * may come in any order, and a repeated element overwrites the earlier value.
     */
    private DBRelation parseRelation(XmlPullUtils xmlUtils) throws IOException, XmlPullParserException {
        final DBRelation relation = new DBRelation();
        while (xmlUtils.next() != XmlPullParser.END_TAG) {
            if (xmlUtils.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = xmlUtils.getName();
            switch (name) {
                case "DbName":
                    relation.name = xmlUtils.getElementText(name);
                    break;
                case "Parent":
                    relation.parentTable = xmlUtils.getElementText(name);
                    break;
                case "Child":
                    relation.childTable = xmlUtils.getElementText(name);
                    break;
                // Each nested loop stops at its own end tag: the inner one at the ConstraintDef
                // close, the outer at the Constraints close. With several ConstraintDef elements,
                // the last ChildField and ParentField win, so a relation keeps a single column
                // pair.
                case "Constraints":
                    while (xmlUtils.next() != XmlPullParser.END_TAG) {

                        if (xmlUtils.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        final String childName = xmlUtils.getName();
                        if (childName.equals("ConstraintDef")) {
                            while (xmlUtils.next() != XmlPullParser.END_TAG) {
                                if (xmlUtils.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }
                                final String fieldName = xmlUtils.getName();
                                switch (fieldName) {
                                    case "ChildField":
                                        relation.childColumn = xmlUtils.getElementText(fieldName);
                                        break;
                                    case "ParentField":
                                        relation.parentColumn = xmlUtils.getElementText(fieldName);
                                        break;
                                    default:
                                        xmlUtils.skip();
                                        break;
                                }
                            }
                        } else {
                            xmlUtils.skip();
                        }
                    }
                    break;
                default:
                    xmlUtils.skip();
                    break;
            }
        }
        return relation;
    }

    /**
     * Returns the internal list itself, which the next parse call clears.
     */
    public ArrayList<DBRelation> getRelations() {
        return mDBRelations;
    }
}
