/*
 * Holds one activity status row as a combo-picker item. It is built either from a database cursor
 * with the columns Code, Description, StatusId, StatusClassId and OrderNo, or from a Parcel. The
 * picker sees statusID as the item id and description as the display name. writeToParcel and the
 * Parcel constructor must keep the same field order so that a round trip restores every field.
 */
package gr.dorbeno.sfa.appspecific.appointments.handlers;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;

public class ActivityStatus extends ComboItem {

  public String code;
  public String description;
  public String statusID;
  public int statusClassID;
  public int orderNo;

  public ActivityStatus() {

  }

  public static final Parcelable.Creator<ActivityStatus> CREATOR = new Parcelable.Creator<ActivityStatus>() {
    @Override
    public ActivityStatus createFromParcel(Parcel in) {
      return new ActivityStatus(in);
    }

    @Override
    public ActivityStatus[] newArray(int size) {
      return new ActivityStatus[size];
    }
  };

  /**
   * Each column is looked up by name, so a cursor without any one of the five columns throws
   * IllegalArgumentException. The cursor must already be positioned on a row.
   */
  public ActivityStatus(Cursor c) {
    code = c.getString(c.getColumnIndexOrThrow("Code"));
    description = c.getString(c.getColumnIndexOrThrow("Description"));
    statusID = c.getString(c.getColumnIndexOrThrow("StatusId"));
    statusClassID = c.getInt(c.getColumnIndexOrThrow("StatusClassId"));
    orderNo = c.getInt(c.getColumnIndexOrThrow("OrderNo"));
  }

  protected ActivityStatus(Parcel in) {
    code = in.readString();
    description = in.readString();
    statusID = in.readString();
    statusClassID = in.readInt();
    orderNo = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written in the order the Parcel constructor reads them: three strings, then two ints.
    dest.writeString(code);
    dest.writeString(description);
    dest.writeString(statusID);
    dest.writeInt(statusClassID);
    dest.writeInt(orderNo);
  }

  @Override
  public String getID() {
    return statusID;
  }

  @Override
  public String getName() {
    return description;
  }
}
