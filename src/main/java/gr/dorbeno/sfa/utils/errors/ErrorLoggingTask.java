/*
 * Records an ExceptionLog in the local errors SQLite table on a background thread. doInBackground
 * takes the first log passed to execute and stores it in mExceptionLog, and logInDB reads that
 * field to insert one row. Any exception along the way is discarded, so the task always finishes
 * with null.
 */
package gr.dorbeno.sfa.utils.errors;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.ErrorDBHelper;

import java.util.UUID;

public class ErrorLoggingTask extends AsyncTask<ExceptionLog, Void, Void> {

    private ExceptionLog mExceptionLog;

    @Override
    protected Void doInBackground(ExceptionLog... exceptionLogs) {
        try {
            // Only the first argument is used; with no arguments nothing is written.
            if (exceptionLogs == null || exceptionLogs.length == 0)
                return null;

            mExceptionLog = exceptionLogs[0];
            logInDB();

        } catch (Exception e) {
        }
        return null;
    }

    private void logInFirebase(){
        DatabaseReference firebaseRef = FirebaseDatabase.getInstance().getReference().child("errorLog");
        String key = firebaseRef.push().getKey();
        firebaseRef.child(key).setValue(mExceptionLog);
    }

    private void logInDB(){
        ErrorDBHelper errorDBHelper = SFA.getErrorDBHelper();
        SQLiteDatabase db = errorDBHelper.getReadableDatabase();
        // The placeholders bind the four strings in column order, and gid gets a fresh random UUID
        // for each row.
        db.execSQL("insert into errors (gid,message,stacktrace,timestamp) values (?,?,?,?)",
                new String[]{UUID.randomUUID().toString(), mExceptionLog.message, mExceptionLog.stackTrace, mExceptionLog.timestamp });
        db.close();
        errorDBHelper.close();
    }

}
