/*
 * Carries the settings of one fast-input field, filled either from the current XML element's
 * attributes or from a Parcel, and passed between components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order. copy gives a separate object
 * holding the same values.
 */
package gr.dorbeno.sfa.ui.keyboard.parsing;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.XmlPullUtils;

public class FastInputInfo implements Parcelable {
    public int index;

    public String column;
    public String initialValueColumn;
    public String decimals;

    public boolean applyToStoreQty;

    public FastInputInfo() {

    }

    /**
     * Reads in the exact order writeToParcel writes: column, the flag byte, index, initial value
     * column, then decimals. Changing the order on one side alone shifts every later field.
     */
    protected FastInputInfo(Parcel in) {
        column = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false. Any non-zero byte reads back
        // as true.
        applyToStoreQty = in.readByte() != 0;
        index = in.readInt();
        initialValueColumn = in.readString();
        decimals = in.readString();
    }

    public FastInputInfo(XmlPullUtils parser) {
        column = parser.getAttributeValue("column");
        applyToStoreQty = parser.getBoolAttributeValue("apply-to-store-qty");
        index = parser.getIntAttributeValue("index");
        initialValueColumn = parser.getAttributeValue("initial-value-column");
        // decimals is kept as a string and falls back to "-1" when the attribute is absent.
        decimals = parser.getAttributeValue("decimals", "-1");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(column);
        dest.writeByte((byte) (applyToStoreQty ? 1 : 0));
        dest.writeInt(index);
        dest.writeString(initialValueColumn);
        dest.writeString(decimals);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies each field by assignment. The strings are immutable, so sharing them keeps the copy
     * independent of this object.
     */
    public FastInputInfo copy() {

        FastInputInfo fastInputInfo = new FastInputInfo();
        fastInputInfo.column = column;
        fastInputInfo.applyToStoreQty = applyToStoreQty;
        fastInputInfo.index = index;
        fastInputInfo.initialValueColumn = initialValueColumn;
        fastInputInfo.decimals = decimals;

        return fastInputInfo;
    }

    public static final Creator<FastInputInfo> CREATOR = new Creator<FastInputInfo>() {
        @Override
        public FastInputInfo createFromParcel(Parcel in) {
            return new FastInputInfo(in);
        }

        @Override
        public FastInputInfo[] newArray(int size) {
            return new FastInputInfo[size];
        }
    };
}
