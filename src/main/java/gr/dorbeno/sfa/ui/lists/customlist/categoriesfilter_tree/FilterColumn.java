/*
 * Describes one filter column by its name, filter mode and source column, and parcels the three
 * strings so it can travel inside CategoriesFilterDefinition's typed list.
 */
package gr.dorbeno.sfa.ui.lists.customlist.categoriesfilter_tree;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterColumn implements Parcelable {


    public String columnName;
    public String filterMode;
    public String sourceColumn;

    public FilterColumn(String columnName,String filterMode,String sourceColumn) {
        this.columnName = columnName;
        this.filterMode = filterMode;
        this.sourceColumn = sourceColumn;
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them.
     */
    protected FilterColumn(Parcel in) {
        columnName = in.readString();
        filterMode = in.readString();
        sourceColumn = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(columnName);
        dest.writeString(filterMode);
        dest.writeString(sourceColumn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FilterColumn> CREATOR = new Creator<FilterColumn>() {
        @Override
        public FilterColumn createFromParcel(Parcel in) {
            return new FilterColumn(in);
        }

        @Override
        public FilterColumn[] newArray(int size) {
            return new FilterColumn[size];
        }
    };
}
