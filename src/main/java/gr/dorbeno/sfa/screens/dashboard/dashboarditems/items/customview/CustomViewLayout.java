/*
 * Describes one layout of a custom dashboard view, read from the attributes of a subView element,
 * and can be written to and restored from a Parcel. The path comes from "value", falling back to
 * "layout" when that is empty. The Parcel constructor reads the four fields in the same order
 * writeToParcel writes them.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import gr.dorbeno.sfa.utils.XmlPullUtils;

public class CustomViewLayout implements Parcelable {
    public String id;
    public String layoutPath;
    public String entityID;
    public String onClickCommand;

    public CustomViewLayout(XmlPullUtils parser) {
        id = parser.getAttributeValue("id");
        entityID = parser.getAttributeValue("entity");
        onClickCommand = parser.getAttributeValue("onclick");
        layoutPath = parser.getAttributeValue("value");

        // For example, a subView with no "value" attribute but layout="x" gets layoutPath "x".
        if (TextUtils.isEmpty(layoutPath)) {
            layoutPath = parser.getAttributeValue("layout");
        }
    }

    /**
     * The read order id, layoutPath, entityID, onClickCommand must match writeToParcel, or the
     * fields are restored into the wrong places.
     */
    protected CustomViewLayout(Parcel in) {
        id = in.readString();
        layoutPath = in.readString();
        entityID = in.readString();
        onClickCommand = in.readString();
    }

    public static final Creator<CustomViewLayout> CREATOR = new Creator<CustomViewLayout>() {
        @Override
        public CustomViewLayout createFromParcel(Parcel in) {
            return new CustomViewLayout(in);
        }

        @Override
        public CustomViewLayout[] newArray(int size) {
            return new CustomViewLayout[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(layoutPath);
        dest.writeString(entityID);
        dest.writeString(onClickCommand);
    }
}
