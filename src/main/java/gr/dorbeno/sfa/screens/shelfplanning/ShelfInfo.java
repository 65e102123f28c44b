/*
 * Holds one shelf's placement and counts: its section range (start and length, in units of that
 * shelf's sections), desired and existing quantity, target and existing faces, price, description
 * and code. It is Parcelable so an array of them can travel as an intent extra. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them. The shelf screen
 * mutates existing quantity, faces and price after user edits.
 */
package gr.dorbeno.sfa.screens.shelfplanning;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object which stores information for the rectangles in which we put items that will fill the shelf.
 */
public class ShelfInfo implements Parcelable {

    private int startIndex, length;
    private int desiredQuantity;
    private String itemID;
    private int existingQuantity;
    private String itemDescription;
    private String code;
    private int targetFaces, existingFaces;
    private double price;

    /**
     * Order here must match writeToParcel: itemID, startIndex, length, desiredQuantity,
     * targetFaces, existingFaces, price, existingQuantity, itemDescription, code; changing one
     * order without the other misassigns values.
     */
    protected ShelfInfo(Parcel in) {
        this.itemID = in.readString();
        this.startIndex = in.readInt();
        this.length = in.readInt();
        this.desiredQuantity = in.readInt();
        this.targetFaces = in.readInt();
        this.existingFaces = in.readInt();
        this.price = in.readDouble();
        this.existingQuantity = in.readInt();
        this.itemDescription = in.readString();
        this.code = in.readString();
    }

    /**
     * Existing quantity and faces start equal to the desired and target ones, and price starts at
     * 0, so a new shelf shows no shortfall until edited.
     */
    public ShelfInfo(String itemID, String itemDescription, int startIndex, int length, int desiredQuantity, String code, int targetFaces) {

        this.itemID = itemID;
        this.startIndex = startIndex;
        this.length = length;
        this.desiredQuantity = desiredQuantity;
        this.existingQuantity = desiredQuantity;
        this.itemDescription = itemDescription;
        this.code = code;

        this.targetFaces = targetFaces;
        this.existingFaces = targetFaces;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the desired quantity, not the existing one.
     */
    public int getQuantity() {
        return desiredQuantity;
    }

    int getStartIndex() {
        return startIndex;
    }

    public String getItemID() {
        return itemID;
    }

    int getExistingQuantity() {
        return existingQuantity;
    }

    void setExistingQuantity(int existingQuantity) {
        this.existingQuantity = existingQuantity;
    }

    String getItemDescription() {
        return itemDescription;
    }

    public String getCode() {
        return code;
    }

    public int getTargetFaces() {
        return targetFaces;
    }

    public int getExistingFaces() {
        return existingFaces;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setExistingFaces(int existingFaces) {
        this.existingFaces = existingFaces;
    }

    public void setTargetFaces(int targetFaces) {
        this.targetFaces = targetFaces;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemID);
        dest.writeInt(startIndex);
        dest.writeInt(length);
        dest.writeInt(desiredQuantity);
        dest.writeInt(targetFaces);
        dest.writeInt(existingFaces);
        dest.writeDouble(price);
        dest.writeInt(existingQuantity);
        dest.writeString(itemDescription);
        dest.writeString(code);
    }

    /**
     * Used when an array extra is rebuilt, as loadParameters does with getParcelableArray.
     */
    public static final Parcelable.Creator<ShelfInfo> CREATOR = new Parcelable.Creator<ShelfInfo>() {
        @Override
        public ShelfInfo createFromParcel(Parcel in) {
            return new ShelfInfo(in);
        }

        @Override
        public ShelfInfo[] newArray(int size) {
            return new ShelfInfo[size];
        }
    };
}
