/*
 * Names a column to be summed within a tree group and the alias the sum appears under, and can be
 * written to and rebuilt from an Android Parcel. When the alias given is null or empty, the column
 * name is used as the alias.
 */
package gr.dorbeno.sfa.ui.tree.grouping;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class GroupSumColumnDefinition implements Parcelable {

    public static final Creator<GroupSumColumnDefinition> CREATOR = new Creator<GroupSumColumnDefinition>() {
        @Override
        public GroupSumColumnDefinition createFromParcel(Parcel in) {
            return new GroupSumColumnDefinition(in);
        }

        @Override
        public GroupSumColumnDefinition[] newArray(int size) {
            return new GroupSumColumnDefinition[size];
        }
    };
    private String column;
    private String alias;

    public GroupSumColumnDefinition(String column) {

        this(column, column);

    }

    public GroupSumColumnDefinition(String column, String alias) {

        this.column = column;

        // TextUtils.isEmpty treats null and the empty string alike, so new
        // GroupSumColumnDefinition("total", null) gets the alias "total".
        if (!TextUtils.isEmpty(alias)) {

            this.alias = alias;

        } else {

            this.alias = column;

        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so the two must change
     * together.
     */
    protected GroupSumColumnDefinition(Parcel in) {
        column = in.readString();
        alias = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(column);
        dest.writeString(alias);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getColumn() {
        return column;
    }

    public String getAlias() {
        return alias;
    }
}
