/*
 * Carries the list handler's filter and sorting strings so they can be written to a Parcel and
 * restored, such as in the fragment's saved instance state.
 */
package gr.dorbeno.sfa.screens.list;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomListHandlerState implements Parcelable {
    public String filter;
    public String sorting;

    public CustomListHandlerState() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them, filter then sorting; either may
     * be null.
     */
    protected CustomListHandlerState(Parcel in) {
        filter = in.readString();
        sorting = in.readString();
    }

    public static final Creator<CustomListHandlerState> CREATOR = new Creator<CustomListHandlerState>() {
        @Override
        public CustomListHandlerState createFromParcel(Parcel in) {
            return new CustomListHandlerState(in);
        }

        @Override
        public CustomListHandlerState[] newArray(int size) {
            return new CustomListHandlerState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filter);
        dest.writeString(sorting);
    }
}
