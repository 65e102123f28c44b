/*
 * Holds a saved fast input selection (the details sent to the adapter, the first data row, the
 * current row and the id of the element being edited) so it can be written to a Parcel and rebuilt
 * later; FastInputHandler fills it in getState and restores from it in setup.
 */
package gr.dorbeno.sfa.documents.fastinput;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.ui.keyboard.FastInputDetails;

public class FastInputState implements Parcelable {
    public FastInputDetails fastInputDetails;
    public String currentElement;
    public int firstRowIndex;
    public int currentRowIndex;


    public FastInputState() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so changing one order without the
     * other mixes up the values.
     */
    protected FastInputState(Parcel in) {
        fastInputDetails = in.readParcelable(FastInputDetails.class.getClassLoader());
        firstRowIndex = in.readInt();
        currentRowIndex = in.readInt();
        currentElement = in.readString();
    }

    public static final Creator<FastInputState> CREATOR = new Creator<FastInputState>() {
        @Override
        public FastInputState createFromParcel(Parcel in) {
            return new FastInputState(in);
        }

        @Override
        public FastInputState[] newArray(int size) {
            return new FastInputState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(fastInputDetails, flags);
        dest.writeInt(firstRowIndex);
        dest.writeInt(currentRowIndex);
        dest.writeString(currentElement);
    }
}
