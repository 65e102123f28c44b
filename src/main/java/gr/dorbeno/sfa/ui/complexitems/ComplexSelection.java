/*
 * Holds one combination of feature values together with a quantity, and can be passed through an
 * Android Parcel or cloned. The Parcel constructor reads back exactly what writeToParcel writes,
 * in the same order: the string list first, then the int. clone builds a fresh instance with a
 * copied list, so edits to the copy's list do not reach the original.
 */
package gr.dorbeno.sfa.ui.complexitems;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ComplexSelection implements Parcelable, Cloneable{

    private ArrayList<String> featureValues;
    private int quantity;

    public ComplexSelection(){
        featureValues = new ArrayList<>();
        quantity = 0;
    }
    
    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
     * show up here; quantity starts at zero.
     */
    ComplexSelection(ArrayList<String> featureValues) {
        this.featureValues = featureValues;
        quantity = 0;
    }

    ComplexSelection(ArrayList<String> featureValues, int quantity) {
        this.featureValues = featureValues;
        this.quantity = quantity;
    }

    //<editor-fold desc="Parcelable">
    private ComplexSelection(Parcel in) {
        // Must mirror writeToParcel, list before int, or quantity would be read from the wrong
        // position.
        this.featureValues = in.createStringArrayList();
        this.quantity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(featureValues);
        dest.writeInt(quantity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ComplexSelection> CREATOR = new Creator<ComplexSelection>() {
        @Override
        public ComplexSelection createFromParcel(Parcel in) {
            return new ComplexSelection(in);
        }

        @Override
        public ComplexSelection[] newArray(int size) {
            return new ComplexSelection[size];
        }
    };
    //</editor-fold>

    //<editor-fold desc="Setters">
    private void setFeatureValues(ArrayList<String> featureValues) {
        this.featureValues = featureValues;
    }

    void setQuantity(int quantity) {
        this.quantity = quantity;
    }
    // </editor-fold>

    //<editor-fold desc="Getters">
    ArrayList<String> getFeatureValues() {
        return featureValues;
    }

    int getQuantity() {
        return quantity;
    }
    //</editor-fold>

    @Override
    protected ComplexSelection clone() throws CloneNotSupportedException {
        super.clone();
        ComplexSelection newSel = new ComplexSelection();
        newSel.setQuantity(this.quantity);
        // ArrayList.clone copies the list but shares its String elements, which is harmless
        // because Strings are immutable.
        newSel.setFeatureValues((ArrayList<String>)this.featureValues.clone());
        return newSel;
    }
}
