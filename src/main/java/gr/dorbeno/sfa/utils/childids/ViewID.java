/*
 * A mutable name and id pair made Parcelable, so that it can be written into a Parcel and rebuilt
 * from one.
 */
package gr.dorbeno.sfa.utils.childids;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewID implements Parcelable {
    public String name;
    public int id;

    public ViewID(String pName, int pID) {
        name = pName;
        id = pID;
    }

    /**
     * Must read in the same order that writeToParcel writes: first the name string, then the id
     * int.
     */
    protected ViewID(Parcel in) {
        name = in.readString();
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable uses this to rebuild single ViewID objects and arrays of them.
     */
    public static final Creator<ViewID> CREATOR = new Creator<ViewID>() {
        @Override
        public ViewID createFromParcel(Parcel in) {
            return new ViewID(in);
        }

        @Override
        public ViewID[] newArray(int size) {
            return new ViewID[size];
        }
    };
}
