/*
 * A name and value string pair used as a layout variant parameter, passed between Android
 * components as a Parcelable.
 */
package gr.dorbeno.sfa.ui.lists.customlist.layoutvariants;

import android.os.Parcel;
import android.os.Parcelable;

public class LayoutVariantParameter implements Parcelable {

    public String name;
    public String value;

    /**
     * Reads name then value, matching the order writeToParcel writes them; either may be null,
     * since Parcel writes and reads null strings.
     */
    protected LayoutVariantParameter(final Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public LayoutVariantParameter(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LayoutVariantParameter> CREATOR = new Creator<LayoutVariantParameter>() {
        @Override
        public LayoutVariantParameter createFromParcel(final Parcel in) {
            return new LayoutVariantParameter(in);
        }

        @Override
        public LayoutVariantParameter[] newArray(final int size) {
            return new LayoutVariantParameter[size];
        }
    };
}
