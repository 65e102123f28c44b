/*
 * Names one feature with its title and a list of option strings, and can be written to and
 * recreated from an Android Parcel. FeatureView turns each option into a toggle button.
 */
package gr.dorbeno.sfa.ui.complexitems;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ItemFeature implements Parcelable {

    private String title;
    private ArrayList<String> options;


    public ItemFeature(String title, ArrayList<String> options) {
        this.title = title;
        this.options = options;
    }

    private ItemFeature(Parcel in) {
        // Reads title then options, the same order in which writeToParcel writes them.
        title = in.readString();
        options = in.createStringArrayList();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeStringList(options);
    }



    public static final Creator<ItemFeature> CREATOR = new Creator<ItemFeature>() {
        @Override
        public ItemFeature createFromParcel(Parcel in) {
            return new ItemFeature(in);
        }

        @Override
        public ItemFeature[] newArray(int size) {
            return new ItemFeature[size];
        }
    };

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    ArrayList<String> getOptions() {
        return options;
    }
}
