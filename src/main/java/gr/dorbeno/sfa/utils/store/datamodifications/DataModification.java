/*
 * Plain triple of key, column and value strings that can be passed through an Android Parcel.
 */
package gr.dorbeno.sfa.utils.store.datamodifications;

import android.os.Parcel;
import android.os.Parcelable;

public class DataModification implements Parcelable {
    public String key;
    public String column;
    public String value;

    /**
     * Reads the fields in the same order that writeToParcel writes them: key, column, value.
     * Changing one order without the other mixes up the fields.
     */
    protected DataModification(Parcel in) {
        key = in.readString();
        column = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(column);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataModification> CREATOR = new Creator<DataModification>() {
        @Override
        public DataModification createFromParcel(Parcel in) {
            return new DataModification(in);
        }

        @Override
        public DataModification[] newArray(int size) {
            return new DataModification[size];
        }
    };

    /**
     * Empty constructor for building one by hand; all three fields start null.
     */
    public DataModification() {

    }
}
