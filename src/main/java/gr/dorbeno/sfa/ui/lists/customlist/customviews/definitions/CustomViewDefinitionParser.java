/*
 * Turns a layout XML string into a CustomLayoutGroupDefinition. The top-level loop hands
 * "attributes", "ui" and "variables" sections to helpers that each read up to their section's
 * END_TAG, and the group is initialized once every section has been read. Each parse() call
 * replaces the previous group. Any exception is printed and swallowed, and getLayouts() then
 * returns the partly filled, uninitialized group.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableDefinition;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.valueselectors.EvaluatorParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomViewDefinitionParser {

    /**
     * Null until parse() has been called.
     */
    private CustomLayoutGroupDefinition mLayoutGroupDefinition;

    public CustomLayoutGroupDefinition getLayouts() {
        return mLayoutGroupDefinition;
    }

    public void parse( String xml ) {
        try {
            this.mLayoutGroupDefinition = new CustomLayoutGroupDefinition();

            XmlPullUtils parser = new XmlPullUtils();

            parser.createParser( xml );

            // Any top-level element other than the three known sections is skipped together with
            // its subtree.
            while ( parser.next() != XmlPullParser.END_TAG ) {
                if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                    continue;
                }

                String name = parser.getName();
                if ( "attributes".equals( name ) ) {
                    parseAttributes( parser );
                } else if ( "ui".equals( name ) ) {
                    parseUINode( parser );
                    // The section parser stops on the section's END_TAG, so the outer loop continues
                    // at the next sibling.
                } else if ( "variables".equals( name ) ) {
                    parseVariables( parser );
                } else {
                    parser.skip();
                }
            }

            // Runs only after all layouts, selectors and variables have been added. An exception
            // earlier in parsing skips it.
            this.mLayoutGroupDefinition.initialize();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "item" children of a "ui" section. Layouts are added in document order, and each
     * selector item is passed on through its setter as it is read. Any non-"item" child is
     * skipped.
     */
    private void parseUINode( XmlPullUtils parser ) throws IOException, XmlPullParserException {
        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();

            if ( "item".equals( name ) ) {
                String itemType = parser.getAttributeValue( "type" );

                // Item types are matched case-insensitively. An item with any other type is
                // skipped together with its children.
                if ( "layout".equalsIgnoreCase( itemType ) ) {
                    this.mLayoutGroupDefinition.addLayout( new CustomLayoutDefinition( parser ) );
                    parser.next();
                } else if ( "layout-selectors".equalsIgnoreCase( itemType ) ) {
                    this.mLayoutGroupDefinition.setLayoutSelector( EvaluatorParser.getInstance().parse( parser ) );
                    parser.next();
                } else if ( "selected-layout-selectors".equalsIgnoreCase( itemType ) ) {
                    this.mLayoutGroupDefinition.setSelectedLayoutSelector( EvaluatorParser.getInstance().parse( parser ) );
                    parser.next();
                } else {
                    parser.skip();
                }
            } else {
                parser.skip();
            }
        }
    }

    /**
     * Each "variable" child becomes a VariableDefinition added to the group in document order, and
     * any other child is skipped with its subtree.
     */
    private void parseVariables( XmlPullUtils parser ) throws IOException, XmlPullParserException {
        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            String name = parser.getName();

            if ( "variable".equals( name ) ) {
                this.mLayoutGroupDefinition.addVariable( new VariableDefinition( parser ) );
                parser.next();
            } else {
                parser.skip();
            }
        }
    }

    /**
     * Every child of the "attributes" section is skipped along with its subtree, so the section
     * adds nothing to the group.
     */
    private void parseAttributes( XmlPullUtils parser ) throws IOException, XmlPullParserException {
        while ( parser.next() != XmlPullParser.END_TAG ) {
            if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }

            parser.getName();

            parser.skip();
        }
    }
}
