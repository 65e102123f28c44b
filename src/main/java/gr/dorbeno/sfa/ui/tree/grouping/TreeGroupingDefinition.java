/*
 * Describes how a tree is grouped: the column the rows are grouped by and the columns summed
 * within each group, each with an alias. Parceling writes groupColumn and then the sum list, and
 * the Parcel constructor reads them back in that order.
 */
package gr.dorbeno.sfa.ui.tree.grouping;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TreeGroupingDefinition implements Parcelable {

    public static final Creator<TreeGroupingDefinition> CREATOR = new Creator<TreeGroupingDefinition>() {
        @Override
        public TreeGroupingDefinition createFromParcel(Parcel in) {
            return new TreeGroupingDefinition(in);
        }

        @Override
        public TreeGroupingDefinition[] newArray(int size) {
            return new TreeGroupingDefinition[size];
        }
    };
    public String groupColumn;
    public ArrayList<GroupSumColumnDefinition> sumColumns;

    /**
     * groupColumn starts as null; only the sum list is created, so addSumColumn can be called
     * right away.
     */
    public TreeGroupingDefinition() {

        sumColumns = new ArrayList<>();

    }

    protected TreeGroupingDefinition(Parcel in) {
        groupColumn = in.readString();
        sumColumns = in.createTypedArrayList(GroupSumColumnDefinition.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupColumn);
        dest.writeTypedList(sumColumns);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addSumColumn(String column, String alias) {

        sumColumns.add(new GroupSumColumnDefinition(column, alias));


    }

}
