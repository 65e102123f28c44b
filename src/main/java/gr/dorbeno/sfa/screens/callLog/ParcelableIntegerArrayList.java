/*
 * Wraps an ArrayList of Integer so it can be put into a Parcel; the whole list is written and read
 * back as one Serializable. The add, contains and remove methods act on that backing list, and
 * getList returns the list itself.
 */
package gr.dorbeno.sfa.screens.callLog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableIntegerArrayList implements Parcelable {
    public static final Creator<ParcelableIntegerArrayList> CREATOR = new Creator<ParcelableIntegerArrayList>() {
        @Override
        public ParcelableIntegerArrayList createFromParcel(Parcel in) {
            return new ParcelableIntegerArrayList(in);
        }

        @Override
        public ParcelableIntegerArrayList[] newArray(int size) {
            return new ParcelableIntegerArrayList[size];
        }
    };

    private ArrayList<Integer> list;

    public ParcelableIntegerArrayList() {
        list = new ArrayList<>();
    }

    protected ParcelableIntegerArrayList(Parcel in) {
        list = (ArrayList<Integer>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(list);
    }

    public boolean contains(Integer i ) {return list.contains(i);}

    /**
     * Removes the first element equal to the value, not the element at that index.
     */
    public void remove(Integer i) { list.remove(i);}

    public void add (Integer i) { list.add(i);}

    public ArrayList<Integer> getList() {return list;}
}
