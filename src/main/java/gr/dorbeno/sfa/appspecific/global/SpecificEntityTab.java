/*
 * Provides a parcelable information tab with no built-in type that produces no fragment. The
 * no-argument constructor makes an empty tab. The Parcel constructor reads two strings and an int
 * in the order writeToParcel writes title, id and seqNum, and always passes an empty fourth value,
 * so that value does not survive a parcel round trip.
 */
package gr.dorbeno.sfa.appspecific.global;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import gr.dorbeno.sfa.commands.appcommands.details.informations.InformationTab;
import gr.dorbeno.sfa.db.cursor.CursorRow;

public class SpecificEntityTab extends InformationTab implements Parcelable {

    public static final Creator<SpecificEntityTab> CREATOR = new Creator<SpecificEntityTab>() {
        @Override
        public SpecificEntityTab createFromParcel(Parcel in) {
            return new SpecificEntityTab(in);
        }

        @Override
        public SpecificEntityTab[] newArray(int size) {
            return new SpecificEntityTab[size];
        }
    };

    public SpecificEntityTab() {
        super("", "", 0, "");
    }

    protected SpecificEntityTab(Parcel in) {
        // Reads must mirror the write order in writeToParcel, or the fields come back swapped.
        super(in.readString(), in.readString(), in.readInt(), "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(id);
        dest.writeInt(seqNum);
    }

    /**
     * A tab of its own kind, none of the built-in ones.
     */
    @Override
    public TabType getType() {
        return TabType.NONE;
    }

    public Fragment createFragment(CursorRow entity) {
        return null;
    }
}
