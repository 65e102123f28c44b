/*
 * Pairs a pick screen id with a file path and carries the pair through a Parcel; the no-arg
 * constructor leaves both null for the caller to assign.
 */
package gr.dorbeno.sfa.commands.appcommands.components;

import android.os.Parcel;
import android.os.Parcelable;

public class PickScreenInfo implements Parcelable {
    public String id;
    public String filePath;

    public PickScreenInfo() {
    }

    /**
     * Reads id then filePath, the order in which writeToParcel writes them.
     */
    protected PickScreenInfo(Parcel in) {
        id = in.readString();
        filePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PickScreenInfo> CREATOR = new Creator<PickScreenInfo>() {
        @Override
        public PickScreenInfo createFromParcel(Parcel in) {
            return new PickScreenInfo(in);
        }

        @Override
        public PickScreenInfo[] newArray(int size) {
            return new PickScreenInfo[size];
        }
    };
}
