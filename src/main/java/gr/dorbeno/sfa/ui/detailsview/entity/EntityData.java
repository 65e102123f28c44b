/*
 * Holds the tables of an entity's data. It can be sent through a Parcel, with each table written
 * and rebuilt through its own creator.
 */
package gr.dorbeno.sfa.ui.detailsview.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EntityData implements Parcelable {
    public ArrayList<EntityDataTable> tables;

    public EntityData() {
        tables = new ArrayList<>();
    }

    /**
     * createTypedArrayList rebuilds each table with EntityDataTable.CREATOR, in the order
     * writeTypedList wrote them.
     */
    protected EntityData(Parcel in) {
        tables = in.createTypedArrayList(EntityDataTable.CREATOR);
    }

    public static final Creator<EntityData> CREATOR = new Creator<EntityData>() {
        @Override
        public EntityData createFromParcel(Parcel in) {
            return new EntityData(in);
        }

        @Override
        public EntityData[] newArray(int size) {
            return new EntityData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(tables);
    }
}
