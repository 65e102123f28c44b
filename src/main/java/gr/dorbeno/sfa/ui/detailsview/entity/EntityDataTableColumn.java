/*
 * Maps a column name to a source column and a default value. All three strings are written to and
 * read from a Parcel.
 */
package gr.dorbeno.sfa.ui.detailsview.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class EntityDataTableColumn implements Parcelable {
    public String name;

    public String sourceColumn;

    public String defaultValue;

    public EntityDataTableColumn() {
    }

    /**
     * Reads the fields in the order name, sourceColumn, defaultValue, matching writeToParcel. A
     * new field must be added at the same position in both methods, or the values will be read
     * into the wrong fields.
     */
    protected EntityDataTableColumn(Parcel in) {
        name = in.readString();
        sourceColumn = in.readString();
        defaultValue = in.readString();
    }

    public static final Creator<EntityDataTableColumn> CREATOR = new Creator<EntityDataTableColumn>() {
        @Override
        public EntityDataTableColumn createFromParcel(Parcel in) {
            return new EntityDataTableColumn(in);
        }

        @Override
        public EntityDataTableColumn[] newArray(int size) {
            return new EntityDataTableColumn[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(sourceColumn);
        dest.writeString(defaultValue);
    }
}
