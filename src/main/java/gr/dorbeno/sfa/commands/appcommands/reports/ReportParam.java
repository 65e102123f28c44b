/*
 * Lets a report parameter cross component boundaries in a Parcel: writeToParcel flattens it and
 * CREATOR rebuilds it through the parcel constructor.
 */
package gr.dorbeno.sfa.commands.appcommands.reports;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One named parameter of a server report; name and value travel in that order in a parcel.
 */
public class ReportParam implements Parcelable {
    public String name;
    public String value;

    public ReportParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them, or name and value swap; a
     * null written for either comes back as null.
     */
    protected ReportParam(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        // Only strings are written, with no file descriptors, so no content flags are needed.
        return 0;
    }

    public static final Creator<ReportParam> CREATOR = new Creator<ReportParam>() {
        @Override
        public ReportParam createFromParcel(Parcel in) {
            return new ReportParam(in);
        }

        @Override
        public ReportParam[] newArray(int size) {
            // Returns an array of nulls for the caller to fill.
            return new ReportParam[size];
        }
    };
}
