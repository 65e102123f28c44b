/*
 * Holds one measurement unit row so it can be listed in the combo picker and passed as a
 * Parcelable. The picker shows the description, and the command uses getID and getCode to write
 * the choice back to the order line.
 */
package gr.dorbeno.sfa.documents.order.listcommands.mu;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;

public class MUInfo extends ComboItem {

	public static final Parcelable.Creator<MUInfo> CREATOR = new Parcelable.Creator<MUInfo>() {
		@Override
		public MUInfo createFromParcel(Parcel in) {
			return new MUInfo(in);
		}

		@Override
		public MUInfo[] newArray(int size) {
			return new MUInfo[size];
		}
	};
	public String id;
	public String code;
	public String description;
	public int decimals;
	public String groupID;

	public MUInfo() {
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so any field added or moved
	 * must change both methods together.
	 */
	protected MUInfo(Parcel in) {
		id = in.readString();
		code = in.readString();
		description = in.readString();
		decimals = in.readInt();
		groupID = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(description);
		dest.writeInt(decimals);
		dest.writeString(groupID);
	}

	@Override
	public String getID() {
		return id;
	}

	/**
	 * The picker label is the description, not the code.
	 */
	@Override
	public String getName() {
		return description;
	}

	public String getCode() {
		return code;
	}
}
