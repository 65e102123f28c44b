package gr.dorbeno.sfa.db.schema.parsers;

import gr.dorbeno.sfa.db.schema.data.DBRelation;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an ArrayOfRelationshipDef document into a list of relations; each parse replaces the
 * previous list.
 */
public class RelationsXmlParser {
    private final ArrayList<DBRelation> mDBRelations;

    public RelationsXmlParser() {
        this.mDBRelations = new ArrayList<>();
    }

    public void parse(String xmlData) {

        /* Skip anything before the first '<' so parsing starts at the XML */
        mDBRelations.clear();
        // With no '<' present, indexOf gives -1 and substring throws, outside the try block.
        final int xmlStart = xmlData.indexOf('<');
        xmlData = xmlData.substring(xmlStart);

        try {
            final XmlPullUtils u = new XmlPullUtils();
            u.createParser(xmlData);
            u.require(XmlPullParser.START_TAG, null, "ArrayOfRelationshipDef");
            // Loop ends at the root's end tag; unknown child elements are skipped whole so their
            // nested tags do not end it early.
            while (u.next() != XmlPullParser.END_TAG) {
                if (u.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = u.getName();
                if (name.equals("RelationshipDef")) {
                    final DBRelation dbr = parseRelation(u);
                    mDBRelations.add(dbr);
                    // Steps past the RelationshipDef end tag left by parseRelation, so the outer
                    // loop does not see it and stop.
                    u.next();
                } else {
                    u.skip();
                }
            }
        } catch (Exception e) {
            // A parse error keeps the relations read before it; nothing is rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Entered on a RelationshipDef start tag and returns on its matching end tag; missing elements
     * leave fields null.
     */
    private DBRelation parseRelation(XmlPullUtils u) throws IOException, XmlPullParserException {
        final DBRelation dbr = new DBRelation();
        while (u.next() != XmlPullParser.END_TAG) {
            if (u.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = u.getName();
            switch (name) {
                case "DbName":
                    dbr.name = u.getElementText(name);
                    break;
                case "Parent":
                    dbr.parentTable = u.getElementText(name);
                    break;
                case "Child":
                    dbr.childTable = u.getElementText(name);
                    break;
                case "Constraints":
                    // Each ConstraintDef overwrites the column pair, so with several constraints
                    // only the last one is kept.
                    while (u.next() != XmlPullParser.END_TAG) {

                        if (u.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        final String n = u.getName();
                        if (n.equals("ConstraintDef")) {
                            while (u.next() != XmlPullParser.END_TAG) {
                                if (u.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }
                                final String n1 = u.getName();
                                switch (n1) {
                                    case "ChildField":
                                        dbr.childColumn = u.getElementText(n1);
                                        break;
                                    case "ParentField":
                                        dbr.parentColumn = u.getElementText(n1);
                                        break;
                                    default:
                                        u.skip();
                                        break;
                                }
                            }
                        } else {
                            u.skip();
                        }
                    }
                    break;
                default:
                    u.skip();
                    break;
            }
        }
        return dbr;
    }

    public ArrayList<DBRelation> getRelations() {
        return mDBRelations;
    }
}
