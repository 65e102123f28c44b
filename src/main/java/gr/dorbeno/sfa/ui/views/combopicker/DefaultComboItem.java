/*
 * Holds a combo item's id and shown name as fixed strings, and writes and reads them through a
 * Parcel so a list of them can go in a Bundle.
 */
package gr.dorbeno.sfa.ui.views.combopicker;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultComboItem extends ComboItem {
    private final String mId;
    private final String mName;

    public DefaultComboItem(String id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Reads in the same order writeToParcel writes, id then name. Changing either order would swap
     * the two fields.
     */
    protected DefaultComboItem(Parcel in) {
        mId = in.readString();
        mName = in.readString();
    }

    @Override
    public String getID() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
    }

    /**
     * Parcelable needs this static field, named CREATOR, to rebuild items from a parcel.
     */
    public static final Parcelable.Creator<DefaultComboItem> CREATOR = new Parcelable.Creator<DefaultComboItem>() {
        @Override
        public DefaultComboItem createFromParcel(Parcel in) {
            return new DefaultComboItem(in);
        }

        @Override
        public DefaultComboItem[] newArray(int size) {
            return new DefaultComboItem[size];
        }
    };
}
