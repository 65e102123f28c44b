/*
 * Decides whether a cursor row matches a parcelable definition and exposes that definition's
 * result string. The base evaluate builds a concrete subclass from the definition through
 * ValueSelectorFactory and delegates to it, so an instance recreated from a Parcel can still
 * evaluate. Subclasses use getValue to read a named column or the row number from a CursorRow.
 */
package gr.dorbeno.sfa.utils.valueselectors.selectors;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;

public class ValueSelector implements Parcelable {

	protected ValueSelectorDefinition	mDefinition;
	protected Context	mContext;

    public static final String NULL_VALUE = "@null";

    public ValueSelector(ValueSelectorDefinition definition)
    {
        mDefinition=definition;
    }

    public boolean evaluate(CursorRow row) {

        // A new selector is built on every call; when the factory returns null, the result is
        // false.
        ValueSelector selector = ValueSelectorFactory.createSelector(mDefinition);

        if (selector != null) {
            return selector.evaluate(row);
        }

        return false;
    }


    /**
     * Only the definition travels through the parcel, because mContext is not written, so
     * setContext must be called again after unparceling.
     */
    protected ValueSelector(Parcel in) {
        mDefinition = in.readParcelable(ValueSelectorDefinition.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDefinition, flags);
    }


    public static final Creator<ValueSelector> CREATOR = new Creator<ValueSelector>() {
        @Override
        public ValueSelector createFromParcel(Parcel in) {
            return new ValueSelector(in);
        }

        @Override
        public ValueSelector[] newArray(int size) {
            return new ValueSelector[size];
        }
    };

    public String getResult() {
        if (NULL_VALUE.equalsIgnoreCase(mDefinition.result)) {
            return null;
        } else {
            return mDefinition.result;
        }
    }

    protected String getValue(CursorRow row, String fieldName) {

        if (row == null) {
            return null;
        }

        // The pseudo-field "<index>" yields the 1-based row number, so position 0 gives "1".
        if (fieldName.equals("<index>")) {
            return String.valueOf(row.getPosition() + 1);
        } else {
            return row.getString(fieldName);
        }
    }

    public void setContext(Context ctx) {
	    this.mContext=ctx;
    }

}
