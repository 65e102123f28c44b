/*
 * Parcelable holder of a row index and an element string, so the pair can be stored in a Bundle or
 * Intent and rebuilt later through CREATOR.
 */
package gr.dorbeno.sfa.ui.keyboard;

import android.os.Parcel;
import android.os.Parcelable;

public class FastInputDetails implements Parcelable {
    public int row;
    public String element;

    //region Constructor
    public FastInputDetails() {

    }

    /**
     * Fields are read in the order writeToParcel writes them, row first and then element; changing
     * one order without the other mixes up the values.
     */
    protected FastInputDetails(Parcel in) {
        row = in.readInt();
        element = in.readString();
    }
    //endregion

    //region Parcelable
    public static final Creator<FastInputDetails> CREATOR = new Creator<FastInputDetails>() {
        @Override
        public FastInputDetails createFromParcel(Parcel in) {
            return new FastInputDetails(in);
        }

        @Override
        public FastInputDetails[] newArray(int size) {
            return new FastInputDetails[size];
        }
    };

    @Override
    public int describeContents() {
        // There are no file descriptors in the content, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reading constructor above.
        dest.writeInt(row);
        dest.writeString(element);
    }
    //endregion
}
