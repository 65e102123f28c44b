/*
 * Holds a category filter's settings and moves them between components as a Parcelable: the query
 * that feeds the tree, its root caption, four behaviour flags and the filter columns. The Parcel
 * constructor must read the fields in the order writeToParcel writes them.
 */
package gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CategoriesFilterDefinition implements Parcelable {



    public String id;
    public String query;
    public String rootCaption;
    public boolean multiSelect;
    public boolean hideLeafCategories;
    public boolean autoSelectFirstNode;
    public boolean showItemsIfLeaf;
    /**
     * Starts empty so a definition built with the public constructor has a usable list. The Parcel
     * constructor replaces it with the list read back.
     */
    public ArrayList<FilterColumn> filterColumns = new ArrayList<>();

    public CategoriesFilterDefinition() {
    }

    /**
     * Reads in write order: three strings, then the four flags as bytes (non-zero means true),
     * then the typed list of filter columns.
     */
    private CategoriesFilterDefinition(Parcel in) {
        id = in.readString();
        query = in.readString();
        rootCaption = in.readString();
        multiSelect = in.readByte() != 0;
        hideLeafCategories = in.readByte() != 0;
        autoSelectFirstNode= in.readByte() != 0;
        showItemsIfLeaf = in.readByte() != 0;
        filterColumns = in.createTypedArrayList(FilterColumn.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeString(query);
        dest.writeString(rootCaption);
        dest.writeByte((byte) (multiSelect ? 1 : 0));
        dest.writeByte((byte) (hideLeafCategories ? 1 : 0));
        dest.writeByte((byte) (autoSelectFirstNode ? 1 : 0));
        dest.writeByte((byte) (showItemsIfLeaf ? 1 : 0));
        // writeTypedList pairs with createTypedArrayList and FilterColumn.CREATOR on the reading
        // side, so the list comes back as FilterColumn objects.
        dest.writeTypedList(filterColumns);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CategoriesFilterDefinition> CREATOR
            = new Parcelable.Creator<CategoriesFilterDefinition>() {
        public CategoriesFilterDefinition createFromParcel(Parcel in) {
            return new CategoriesFilterDefinition(in);
        }

        public CategoriesFilterDefinition[] newArray(int size) {
            return new CategoriesFilterDefinition[size];
        }
    };
}
