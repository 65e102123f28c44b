/*
 * Holds five string attributes of a widget entry. They are filled either from the current element
 * of an XmlPullUtils reader or from a Parcel, and written back to a Parcel so the entry can move
 * between Android components.
 */
package gr.dorbeno.sfa.commands.appcommands;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.XmlPullUtils;

public class WidgetInfo implements Parcelable {
    public String id;
    public String file;
    public String position;
    public String title;
    public String summary;

    public WidgetInfo() {
    }

    /**
     * Reads the attributes of whatever element the reader is on, so the caller must move it to the
     * widget element first.
     */
    public WidgetInfo(XmlPullUtils xmlUtils) {
        id = xmlUtils.getAttributeValue("id");
        file = xmlUtils.getAttributeValue("file");
        position = xmlUtils.getAttributeValue("position");
        title = xmlUtils.getAttributeValue("title");
        summary = xmlUtils.getAttributeValue("summary");
    }

    /**
     * Fields are read in the same order writeToParcel writes them; reordering either side shifts
     * each value into the wrong field.
     */
    protected WidgetInfo(Parcel in) {
        id = in.readString();
        file = in.readString();
        position = in.readString();
        title = in.readString();
        summary = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(file);
        dest.writeString(position);
        dest.writeString(title);
        dest.writeString(summary);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WidgetInfo> CREATOR = new Creator<WidgetInfo>() {
        @Override
        public WidgetInfo createFromParcel(Parcel in) {
            return new WidgetInfo(in);
        }

        @Override
        public WidgetInfo[] newArray(int size) {
            return new WidgetInfo[size];
        }
    };
}
