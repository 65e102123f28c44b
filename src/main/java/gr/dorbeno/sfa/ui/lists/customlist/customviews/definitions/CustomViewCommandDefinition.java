/*
 * Describes a view's command as read from a command XML element: its type, target column and
 * value, dialog texts, query columns, numeric bounds and formatting, visibility and editability
 * strings, and any nested command elements. The three apply and revert flags are kept as strings
 * at parse time and become booleans only when initialize runs.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions;

import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomViewCommandDefinition {
    public String type;
    public int muIndex;
    public int step;
    public String column;
    public String value;
    public String constValue;
    public String valueType;
    public String title;
    public String message;
    public boolean allowZeroOrNegativeValues;
    public String query;
    public String queryDisplayColumn;
    public String queryValueColumn;
    public String targetDisplayColumn;
    public String targetValueColumn;
    public String emptyDisplayValue;
    public boolean autoSelectSingleValue;
    public boolean applyExtraDiscount;
    public boolean applyToStoreQty;
    public boolean revertExtraDiscount;
    /**
     * These defaults hold for the no-argument constructor; the XML constructor overwrites them and
     * then restores the same defaults when the attributes are absent.
     */
    public String minInclusive = "0";
    public String maxInclusive = "1";

    public String format;
    public String min;
    public String max;
    public String decimals;
    public int maxLength;
    public int maxLines;
    public String visibleStr;
    public String readOnly;
    public String enabled;
    /**
     * Empty, not null, after XML parsing; left null by the no-argument constructor.
     */
    public ArrayList<CustomViewCommandDefinition> subCommands;
    private String applyExtraDiscountStr;
    private String applyToStoreQtyStr;
    private String revertExtraDiscountStr;

    public CustomViewCommandDefinition(XmlPullUtils xml) throws IOException, XmlPullParserException {
        type = xml.getAttributeValue("type");
        step = xml.getIntAttributeValue("step");
        column = xml.getAttributeValue("column");
        value = xml.getAttributeValue("value");
        readOnly = xml.getAttributeValue("read-only");
        enabled = xml.getAttributeValue("enabled");
        applyExtraDiscountStr = xml.getAttributeValue("apply-extra-discount");
        applyToStoreQtyStr = xml.getAttributeValue("apply-to-store-qty");
        revertExtraDiscountStr = xml.getAttributeValue("revert-extra-discount");
        visibleStr = xml.getAttributeValue("visible");
        valueType = xml.getAttributeValue("value-type");
        title = xml.getAttributeValue("title");
        message = xml.getAttributeValue("message");
        visibleStr = xml.getAttributeValue("visible");
        queryDisplayColumn = xml.getAttributeValue("query-display-column");
        // True when the attribute is absent; otherwise takes the attribute's boolean value.
        allowZeroOrNegativeValues = xml.getAttributeValue("allow-zero-negative-values") == null || xml.getBoolAttributeValue("allow-zero-negative-values");
        queryValueColumn = xml.getAttributeValue("query-value-column");
        targetDisplayColumn = xml.getAttributeValue("target-display-column");
        targetValueColumn = xml.getAttributeValue("target-value-column");
        emptyDisplayValue = xml.getAttributeValue("empty-display-value");
        autoSelectSingleValue = xml.getBoolAttributeValue("auto-select-single-value");
        query = xml.getAttributeValue("query");
        muIndex = xml.getIntAttributeValue("mu-index");
        decimals = xml.getAttributeValue("decimals");
        min = xml.getAttributeValue("min");
        max = xml.getAttributeValue("max");
        // min falls back to "0", while max has no default and stays null when absent.
        if (min == null) min = "0";
        if ((minInclusive = xml.getAttributeValue("minInclusive")) == null) minInclusive = "0";
        if ((maxInclusive = xml.getAttributeValue("maxInclusive")) == null) maxInclusive = "1";

        maxLength = xml.getIntAttributeValue("max-length");
        maxLines = xml.getIntAttributeValue("max-lines");
        format = xml.getAttributeValue("format");

        subCommands = new ArrayList<>();
        // Reads children until the first END_TAG, which is this command's own closing tag, because
        // each nested command constructor returns positioned on its own closing tag. Children
        // other than command elements are skipped whole. The parse is recursive, so sub-commands
        // can nest to any depth.
        while (xml.next() != XmlPullParser.END_TAG) {

            if (xml.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (xml.getName() != null && xml.getName().equals("command")) {
                subCommands.add(new CustomViewCommandDefinition(xml));
            } else {
                xml.skip();
            }
        }
    }

    public CustomViewCommandDefinition() {
    }

    /**
     * Until this runs, the three flags stay false whatever the XML said; StringExtKt.getBool
     * converts each stored attribute string.
     */
    void initialize() {
        applyToStoreQty = StringExtKt.getBool(applyToStoreQtyStr);
        applyExtraDiscount = StringExtKt.getBool(applyExtraDiscountStr);
        revertExtraDiscount = StringExtKt.getBool(revertExtraDiscountStr);
    }
}
