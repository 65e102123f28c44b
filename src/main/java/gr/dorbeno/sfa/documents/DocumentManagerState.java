/*
 * Carries a job id and a nested FastInputState through an Android Parcel, and MANAGER_STATE is the
 * key string for it. The Parcel constructor and writeToParcel must handle the fields in the same
 * order.
 */
package gr.dorbeno.sfa.documents;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.documents.fastinput.FastInputState;

public class DocumentManagerState implements Parcelable {

    public static final Creator<DocumentManagerState> CREATOR = new Creator<DocumentManagerState>() {
        public DocumentManagerState createFromParcel(Parcel in) {
            return new DocumentManagerState(in);
        }

        public DocumentManagerState[] newArray(int size) {
            return new DocumentManagerState[size];
        }
    };
    public static final String MANAGER_STATE = "DOCUMENT_MANAGER_STATE";
    public int jobID;
    public FastInputState fastInputState;

    public DocumentManagerState() {}

    /**
     * Reads the int first and the parcelable second, which matches writeToParcel. Changing the
     * order in one method but not the other would read the fields back wrongly.
     */
    protected DocumentManagerState(Parcel in) {
        jobID = in.readInt();
        // FastInputState's class loader is passed so that the nested object can be rebuilt from
        // the parcel.
        fastInputState = in.readParcelable(FastInputState.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jobID);
        dest.writeParcelable(fastInputState, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
