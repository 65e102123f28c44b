package gr.dorbeno.sfa.ui.complexitems;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * This class represents a simple item with different features that  can be concatenated;
 * i.e. when selecting an ice cream, my features can be {(chocolate, vanilla), (cone, cup), (3,4,5), 2.00}
 * Concatenating them I will get a list of the selected items: (ice cream1, qty) (ice cream2, qty)
 * etc.
 * */
public class ComplexItem implements Parcelable {
    private String title;
    private Drawable image; // not written to the parcel
    private ArrayList<ItemFeature> features;

    public String getTitle() {
        return title;
    }

    public Drawable getImage() {
        return image;
    }

    ArrayList<ItemFeature> getFeatures() {
        return features;
    }

    public ComplexItem(Drawable image, String title, ArrayList<ItemFeature> features) {
        this.image = image;
        this.title = title;
        this.features = features;
    }

    /**
     * The image is not restored, so an item read back from a parcel has a null image.
     */
    private ComplexItem(Parcel in) {
        title = in.readString();
        // Reads features in the same order and format writeTypedList writes them.
        features = in.createTypedArrayList(ItemFeature.CREATOR);
    }

    public static final Parcelable.Creator<ComplexItem> CREATOR = new Parcelable.Creator<ComplexItem>() {
        public ComplexItem createFromParcel(Parcel in) {
            return new ComplexItem(in);
        }

        public ComplexItem[] newArray(int size) {
            return new ComplexItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // Features must be Parcelable through ItemFeature.CREATOR for this to round-trip.
        dest.writeTypedList(features);
    }
}
