/*
 * Holds one named query parameter of a combo item, with its raw value and its resolved value. It
 * can be written to and read from a Parcel, and cloned.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.interfaces.CanBeCloned;

/**
 * Query-level parameter of a combo item
 */
public class ComboQueryParam implements Parcelable, CanBeCloned {
    public String name;
    public String resolvedValue;
    public String value;

    public ComboQueryParam() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, resolvedValue, value.
     * Changing one order without the other would put values into the wrong fields.
     */
    private ComboQueryParam(Parcel in) {
        name = in.readString();
        resolvedValue = in.readString();
        value = in.readString();
    }

    public static final Creator<ComboQueryParam> CREATOR = new Creator<ComboQueryParam>() {
        @Override
        public ComboQueryParam createFromParcel(Parcel in) {
            return new ComboQueryParam(in);
        }

        @Override
        public ComboQueryParam[] newArray(int size) {
            return new ComboQueryParam[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(resolvedValue);
        dest.writeString(value);
    }

    /**
     * Builds a new instance and copies all three strings into it. The strings are immutable, so
     * sharing them between the two objects is enough.
     */
    @Override
    public ComboQueryParam getClone() {
        ComboQueryParam clone = new ComboQueryParam();

        clone.name = name;
        clone.resolvedValue = resolvedValue;
        clone.value = value;

        return clone;
    }
}
