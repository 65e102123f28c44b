/*
 * Shows the device call log in a RecyclerView and copies the selected calls into the app's
 * calltasks table. onCreate sets up the list and loads the log at once if READ_CALL_LOG is
 * granted; otherwise, on Android M and later, it asks for the permission and
 * onRequestPermissionsResult loads the log once it is granted. instantiateCalCursor queries all
 * calls newest first, gives the cursor to a CallLogListAdapter and wires the floating button to
 * writeToDB, which reads the adapter's selected positions from that same cursor. The selected
 * positions are carried across instance state through the adapter.
 */
package gr.dorbeno.sfa.main;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.screens.callLog.CallLogListAdapter;
import gr.dorbeno.sfa.screens.callLog.ParcelableIntegerArrayList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class CallLogScreen extends BaseActivity {

    private static final int READ_CALL_LOG = 44;

    RecyclerView mRecyclerView;
    CallLogListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_call_log);
        setTitle("Call Log");

        mRecyclerView = (RecyclerView) findViewById(R.id.call_log_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // Below Android M without the permission, neither branch runs, so the list stays empty and
        // mAdapter stays null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            instantiateCalCursor();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, READ_CALL_LOG);
        }
    }

    /**
     * Each selected adapter position is used directly as a cursor position, so the selection must
     * follow the order of this cursor.
     */
    private void writeToDB(CallLogListAdapter callLog, Cursor cur) {
        MainDBHelper openHelper = new MainDBHelper(this);
        SQLiteDatabase db = openHelper.getReadableDatabase();

        for (int i : callLog.selectedCalls.getList()) {
            cur.moveToPosition(i);

            String calltype;
            // Maps call type 1 (incoming) to 001, type 2 (outgoing) to 002, and every other type,
            // such as missed, to 003.
            switch (cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.TYPE))) {
                case "1": calltype = "001"; break;
                case "2": calltype = "002"; break;
                default: calltype = "003"; break;
            }
            // Whitespace is removed, so "12 34 56" becomes "123456".
            String number = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.NUMBER)).replaceAll("\\s+","");
            String dateMillis = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.DATE));
            // DATE holds epoch milliseconds, and the format uses the default time zone with no
            // zone suffix: 0 ms in UTC gives 1970-01-01T00:00:00.
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String start = iso8601Format.format(new Date(Long.parseLong(dateMillis)));
            String duration = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.DURATION));

            try {
                // Each row gets a random UUID as gid, an empty description and status 0; a failed
                // insert is printed and the loop goes on to the next call.
                db.execSQL("insert into calltasks (gid,calltype,number,description,start,duration,status) values (?,?,?,?,?,?,?)",
                        new String[]{UUID.randomUUID().toString(), calltype, number, "", start, duration, "0"}
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the database and helper are closed; the cursor stays open for the adapter.
        db.close();
        openHelper.close();
    }

    public static Cursor getAllCallLogs(ContentResolver cr) {

        // reading all data in descending order according to DATE
        String sortOrder = CallLog.Calls.DATE + " DESC";
        Uri callUri = Uri.parse("content://call_log/calls");

        // Passing null for projection, selection and arguments returns every column of every call.
        return cr.query(callUri, null, null, null, sortOrder);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mAdapter!=null) {
            // Only the positions are saved; the cursor is queried again when the activity is
            // recreated.
            outState.putParcelable("selectedItems",mAdapter.selectedCalls);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so mAdapter exists only if the permission
        // was already granted there; otherwise the saved selection is dropped.
        if(savedInstanceState.containsKey("selectedItems")&&mAdapter!=null){
            mAdapter.selectedCalls=(ParcelableIntegerArrayList) savedInstanceState.getParcelable("selectedItems");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case READ_CALL_LOG: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    instantiateCalCursor();
                }
            }
        }
    }

    public void instantiateCalCursor() {
        // The cursor is not closed here, because both the adapter and the button's click handler
        // keep using it.
        Cursor cur = getAllCallLogs(getContentResolver());

        mAdapter = new CallLogListAdapter(this, cur);
        mRecyclerView.setAdapter(mAdapter);


        //noinspection ConstantConditions
        ((FloatingActionButton) findViewById(R.id.call_log_FAB)).setOnClickListener(v -> writeToDB(mAdapter, cur));
    }

    @Override
    public ArrayList<ContextAction> getCommandActions() {
        return null;
    }
}
