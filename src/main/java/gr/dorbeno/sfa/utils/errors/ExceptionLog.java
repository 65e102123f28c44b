/*
 * Holds one error record as three strings. It can be built empty and filled through its public
 * fields, read from a database cursor row, or passed through an Android Parcel.
 */
package gr.dorbeno.sfa.utils.errors;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ExceptionLog implements Parcelable {

    public String message;
    public String stackTrace;
    public String timestamp;

    public ExceptionLog() {
    }

    /**
     * Expects the cursor to be positioned on a row already; if a message, stacktrace or timestamp
     * column is missing, getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public ExceptionLog(Cursor cursor) {
        this.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        this.stackTrace = cursor.getString(cursor.getColumnIndexOrThrow("stacktrace"));
        this.timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in ExceptionLog(Parcel): message, stackTrace,
        // timestamp.
        out.writeString(message);
        out.writeString(stackTrace);
        out.writeString(timestamp);
    }

    protected ExceptionLog(Parcel in) {
        message = in.readString();
        stackTrace = in.readString();
        timestamp = in.readString();
    }

    public static final Creator<ExceptionLog> CREATOR = new Creator<ExceptionLog>() {
        @Override
        public ExceptionLog createFromParcel(Parcel in) {
            return new ExceptionLog(in);
        }

        @Override
        public ExceptionLog[] newArray(int size) {
            return new ExceptionLog[size];
        }
    };
}
