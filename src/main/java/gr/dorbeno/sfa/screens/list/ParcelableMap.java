package gr.dorbeno.sfa.screens.list;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The search selections of a list (search item key to selected value), kept as a Parcelable so
 * they survive in fragment arguments and saved state.
 */
public class ParcelableMap implements Parcelable {

    private final HashMap<String, String> mSelections = new HashMap<>();

    public ParcelableMap(Map<String, String> selections) {
        if (selections != null) mSelections.putAll(selections);
    }

    protected ParcelableMap(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mSelections.put(in.readString(), in.readString());
        }
    }

    public HashMap<String, String> getSelections() {
        return mSelections;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSelections.size());
        for (Map.Entry<String, String> e : mSelections.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {
        @Override
        public ParcelableMap createFromParcel(Parcel in) {
            return new ParcelableMap(in);
        }

        @Override
        public ParcelableMap[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };
}
