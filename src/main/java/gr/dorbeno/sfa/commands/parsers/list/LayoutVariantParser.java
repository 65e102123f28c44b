/*
 * Turns the attributes of a single element into a LayoutVariant without moving the parser, so the
 * caller must advance past the element itself. Known attributes fill named fields, all others are
 * kept as generic parameters, and display mode and orientation get defaults afterwards.
 */
package gr.dorbeno.sfa.commands.parsers.list;

import android.text.TextUtils;

import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariant;
import gr.dorbeno.sfa.ui.lists.customlist.layoutvariants.LayoutVariantParameter;
import gr.dorbeno.sfa.utils.XmlPullUtils;

//====================================================================
// a parser for layout variants
//====================================================================
public class LayoutVariantParser {

    //---------------------------------------------------------------------
    // initialization
    //---------------------------------------------------------------------
    public static LayoutVariantParser newInstance() {

        return new LayoutVariantParser();
    }

    //------------------------------------------------------------------------------
    // parse from xml
    //------------------------------------------------------------------------------
    public LayoutVariant parse(XmlPullUtils xml)
    {
        // create the layout variant
        LayoutVariant layoutVariant = new LayoutVariant();

        // load attributes
        int n = xml.getAttributeCount();
        for (int i = 0; i < n; i++)
        {
            // keep the attribute name and value
            final String name = xml.getAttributeName(i);
            // Read by index so that unknown attributes can be stored with their exact name and
            // value.
            final String value = xml.getAttributeValue(i);

            if (name.equalsIgnoreCase("id")) {
                layoutVariant.id = xml.getAttributeValue("id");
            } else if (name.equalsIgnoreCase("file")) {
                layoutVariant.filePath = xml.getAttributeValue("file");
            } else if (name.equalsIgnoreCase("columns")) {
                layoutVariant.columns = xml.getIntAttributeValue("columns");
            } else if (name.equalsIgnoreCase("title")) {
                layoutVariant.title = xml.getAttributeValue("title");
            } else if (name.equalsIgnoreCase("icon-source")) {
                layoutVariant.iconSource = xml.getAttributeValue("icon-source");
            } else if (name.equalsIgnoreCase("orientation")) {
                layoutVariant.orientation = xml.getAttributeValue("orientation");
            } else {
                // Catches every unrecognised attribute, including the type="layout" or
                // type="header" attribute on the subView element that ListCommandParser passes in.
                layoutVariant.parameters.add(new LayoutVariantParameter(name, value));
            }
        }

        // A columns value of 1 or less, such as 0 or 1, yields the "rows" mode; 2 or more, e.g. 3,
        // yields "grid".
        if(layoutVariant.columns <= 1) {
            layoutVariant.mode = "rows";
        } else {
            layoutVariant.mode = "grid";
        }

        // Both a missing and an empty orientation fall back to vertical.
        if (TextUtils.isEmpty(layoutVariant.orientation)) {
            layoutVariant.orientation = "vertical";
        }

        // return the layoutVariant definition
        return layoutVariant;
    }
}
