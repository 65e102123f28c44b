/*
 * Describes how a pre-selected value is obtained: a query text, a binding mode, and whether the
 * default filter applies. It can be built from XML, written to and read from a Parcel, and copied.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.lookup;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PreSelectedValueDefinition implements Parcelable {

    /**
     * Known values of the binding attribute. bindingMode keeps the raw attribute text, so callers
     * compare it against these constants.
     */
    public static final String BINDING_APPLY_WHEN_NOT_NULL = "apply-when-not-null";
    public static final String BINDING_IGNORE = "ignore";

    public String query;

    public String bindingMode;

    public boolean applyDefaultFilter;

    /**
     * Creates an empty instance for copy(), which then fills in every field.
     */
    private PreSelectedValueDefinition() {
    }

    /**
     * Reads the attributes first, while the parser is still on the start tag of
     * pre-selected-value. After that, the element text is read to obtain the query.
     */
    public PreSelectedValueDefinition(XmlPullUtils pUtils) throws IOException, XmlPullParserException {
        bindingMode = pUtils.getAttributeValue("binding");
        applyDefaultFilter = pUtils.getBoolAttributeValue("apply-default-filter");
        query = pUtils.getElementTextStarted("pre-selected-value");
    }

    /**
     * Reads query, then bindingMode, then one byte for the flag, where any non-zero byte means
     * true. This order must match writeToParcel.
     */
    protected PreSelectedValueDefinition(Parcel in) {
        query = in.readString();
        bindingMode = in.readString();
        applyDefaultFilter = in.readByte() != 0;
    }

    public static final Creator<PreSelectedValueDefinition> CREATOR = new Creator<PreSelectedValueDefinition>() {
        @Override
        public PreSelectedValueDefinition createFromParcel(Parcel in) {
            return new PreSelectedValueDefinition(in);
        }

        @Override
        public PreSelectedValueDefinition[] newArray(int size) {
            return new PreSelectedValueDefinition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        dest.writeString(bindingMode);
        dest.writeByte((byte) (applyDefaultFilter ? 1 : 0));
    }

    /**
     * Copies all three fields into a new instance. The strings are shared and the boolean is
     * copied by value.
     */
    public PreSelectedValueDefinition copy() {
        PreSelectedValueDefinition output = new PreSelectedValueDefinition();

        output.query = query;
        output.bindingMode = bindingMode;
        output.applyDefaultFilter = applyDefaultFilter;

        return output;
    }
}
