/*
 * Holds one named layout read from XML: colors, padding, corner radius, elevation, an
 * expand-height flag, the name of the layout it extends, and its item view definitions. The
 * constructor parses the attributes and the subItems children. CustomLayoutGroupDefinition then
 * uses copy and mergeWith to flatten inheritance. Afterwards initialize hands the shared
 * VariableResolver to every view and builds the fast-input list sorted by index.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomLayoutDefinition {

    public ArrayList<CustomViewDefinition> views = new ArrayList<>();
    public VariableResolver variableResolver;
    public Float paddingStart;
    public Float paddingTop;
    public Float paddingEnd;
    public Float paddingBottom;
    public Float radius;
    public Float elevation;
    public String back;
    public String text;
    String name;
    String parentLayout;
    public boolean expand_height;
    /**
     * Null until initialize runs; holds only the views that have fastInputInfo, ordered by
     * ascending index.
     */
    private ArrayList<CustomViewDefinition> mFastInputViews;

    private CustomLayoutDefinition() {
    }

    public CustomLayoutDefinition(XmlPullUtils parser) throws IOException, XmlPullParserException {
        name = parser.getAttributeValue("name");
        back = parser.getAttributeValue("backcolor");
        text = parser.getAttributeValue("textcolor");
        parentLayout = parser.getAttributeValue("extends");
        expand_height = parser.getBoolAttributeValue("expand-height");
        radius = parser.getFloatAttributeValue("radius");
        elevation = parser.getFloatAttributeValue("elevation");
        String padding = parser.getAttributeValue("padding");
        // Padding is either one number for all four sides or four comma-separated values in start,
        // top, end, bottom order; for example "2,4,2,4" gives start 2, top 4, end 2 and bottom 4.
        try {
            Float simplePadding = StringExtKt.toFloat(padding);
            if (simplePadding != null) {
                paddingBottom = paddingEnd = paddingTop = paddingStart = simplePadding;
            } else {
                String[] padArray = padding.split(",");
                paddingStart = StringExtKt.toFloat(padArray[0]);
                paddingTop = StringExtKt.toFloat(padArray[1]);
                paddingEnd = StringExtKt.toFloat(padArray[2]);
                paddingBottom = StringExtKt.toFloat(padArray[3]);
            }
        } catch (Exception e) {
            paddingStart = paddingTop = paddingEnd = paddingBottom = null;
        }

        parser.drillToChild("subItems");
        // The loop stops at the first END_TAG it meets, so each item constructor plus the next()
        // after it must consume that item's whole element; children other than items are skipped
        // whole.
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if ("item".equals(tag)) {
                views.add(new CustomViewDefinition(parser));
                parser.next();
            } else {
                parser.skip();
            }
        }
        // Steps past the END_TAG that ended the loop.
        parser.next();
    }

    public void initialize(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
        for (CustomViewDefinition customViewDefinition : views) {
            // Every view is initialized before initializeFastInput reads its fastInputInfo.
            customViewDefinition.initialize();
            customViewDefinition.variableResolver = variableResolver;
        }

        initializeFastInput();
    }

    private void initializeFastInput() {
        mFastInputViews = new ArrayList<>();
        for (CustomViewDefinition customViewDefinition : views) {
            if (customViewDefinition.fastInputInfo != null) {
                mFastInputViews.add(customViewDefinition);
            }
        }

        if (mFastInputViews.size() > 1) {
            Collections.sort(mFastInputViews, (a, b) -> a.fastInputInfo.index - b.fastInputInfo.index);
        }
    }

    public CustomViewDefinition getView(String id) {
        for (CustomViewDefinition customViewDefinition : views) {
            // Returns the first view with a matching id, or null when none matches.
            if (customViewDefinition.id.equals(id)) {
                return customViewDefinition;
            }
        }

        return null;
    }

    public ArrayList<CustomViewDefinition> getFastInputViews() {
        return mFastInputViews;
    }

    public String getName() {
        return name;
    }

    void mergeWith(CustomLayoutDefinition parentLayout) {
        // Where the given layout has a non-null color, padding, radius or elevation, that value
        // overwrites this one's; expand_height ends true if either side is true. When levels are
        // merged in hierarchy order, later levels therefore win.
        this.text = parentLayout.text == null ? text : parentLayout.text;
        this.back = parentLayout.back == null ? back : parentLayout.back;
        this.paddingStart = parentLayout.paddingStart == null ? paddingStart : parentLayout.paddingStart;
        this.paddingTop = parentLayout.paddingTop == null ? paddingTop : parentLayout.paddingTop;
        this.paddingEnd = parentLayout.paddingEnd == null ? paddingEnd : parentLayout.paddingEnd;
        this.paddingBottom = parentLayout.paddingBottom == null ? paddingBottom : parentLayout.paddingBottom;
        this.expand_height = expand_height || parentLayout.expand_height;
        this.radius = parentLayout.radius != null ? parentLayout.radius : radius;
        this.elevation = parentLayout.elevation != null ? parentLayout.elevation : elevation;
    }

    /**
     * Copies only the scalar attributes: views stay empty and variableResolver stays unset, so
     * callers must add the views and call initialize themselves.
     */
    CustomLayoutDefinition copy() {
        CustomLayoutDefinition copy = new CustomLayoutDefinition();
        copy.name = this.name;
        copy.paddingStart = this.paddingStart;
        copy.paddingTop = this.paddingTop;
        copy.paddingEnd = this.paddingEnd;
        copy.paddingBottom = this.paddingBottom;
        copy.back = this.back;
        copy.text = this.text;
        copy.parentLayout = this.parentLayout;
        copy.expand_height = this.expand_height;
        copy.radius = this.radius;
        copy.elevation = this.elevation;
        return copy;
    }
}
