/*
 * A named table holding a list of column mappings. It can be written to and read from a Parcel.
 */
package gr.dorbeno.sfa.ui.detailsview.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EntityDataTable implements Parcelable {
    public String name;

    public ArrayList<EntityDataTableColumn> columns;

    /**
     * columns starts as an empty list so the parser can add to it directly.
     */
    public EntityDataTable() {
        columns = new ArrayList<>();
    }

    /**
     * Reads the name, then the columns, in the order writeToParcel writes them. Each column is
     * rebuilt with EntityDataTableColumn.CREATOR.
     */
    protected EntityDataTable(Parcel in) {
        name = in.readString();
        columns = in.createTypedArrayList(EntityDataTableColumn.CREATOR);
    }

    public static final Creator<EntityDataTable> CREATOR = new Creator<EntityDataTable>() {
        @Override
        public EntityDataTable createFromParcel(Parcel in) {
            return new EntityDataTable(in);
        }

        @Override
        public EntityDataTable[] newArray(int size) {
            return new EntityDataTable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(columns);
    }
}
