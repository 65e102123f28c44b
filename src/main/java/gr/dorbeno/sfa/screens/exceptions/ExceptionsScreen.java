/*
 * Lists logged exceptions from the errors table, newest first, and opens the detail screen for a
 * tapped row. The menu offers three actions: sending the test.db file once storage permission is
 * granted, saving test.db and errors.db through DBUtils, and clearing the errors table. Clearing
 * is guarded by a tap counter with a one-second window, so the table is wiped only after eight
 * quick taps. After a clear, the list is reloaded with a new cursor and adapter.
 */
package gr.dorbeno.sfa.screens.exceptions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.utils.DBUtils;
import gr.dorbeno.sfa.screens.base.SFABaseActivity;
import gr.dorbeno.sfa.utils.errors.ExceptionLog;

import java.util.ArrayList;

/**
 * List of exceptions that have occurred
 */
public class ExceptionsScreen extends SFABaseActivity implements ExceptionsListAdapter.ClickListener
{
	private RecyclerView		mRecycler;
	/**
	 * Taps counted toward clearing; reset when more than a second passes between taps.
	 */
	private int deleteCounter =	0;
	/**
	 * Time of the last counted tap, in milliseconds.
	 */
	private long lastDeleteTime	= 0;
	private static final int READ_EXTERNAL_STORAGE_REQUEST = 101;
	/**
	 * Kept so the previous countdown toast can be cancelled before the next one shows.
	 */
	private Toast toast	= null;

	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_exceptions);
		getFunctionalityManager().enableErrorReceiving(this).enableLoadingIndication(this);
		mRecycler = (RecyclerView) findViewById(R.id.exceptions_screen_recycler);
		setTitle("Σφάλματα");
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecycler.setLayoutManager(layoutManager);
		fillExceptionsList();
	}

	private void fillExceptionsList()
	{
		// Each call opens a new cursor and replaces the adapter, so the list reflects the table at
		// that moment.
		Cursor res = SFA.getErrorDBHelper().getReadableDatabase().rawQuery("select * from errors order by timestamp desc", null);

		final ExceptionsListAdapter adapter = new ExceptionsListAdapter(this, res);
		mRecycler.setAdapter(adapter);
		// Row taps come back to this screen through onExceptionClicked.
		adapter.setOnClickListener(this);
	}

	public void onExceptionClicked(ExceptionLog exceptionLog)
	{
		Intent intent = new Intent(this, ExceptionActivity.class);
		intent.putExtra(ExceptionActivity.PARAM_EXCEPTION, exceptionLog);
		startActivity(intent);
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exceptionsscreen, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		int id = item.getItemId();

		if (id == R.id.action_send_db) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				sendDBFile();
			} else {
				// The outcome arrives in onRequestPermissionsResult under
				// READ_EXTERNAL_STORAGE_REQUEST, which sends the file if the first grant came back
				// positive.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST);
			}
			return true;
		} else if (id == R.id.action_save_db) {
			DBUtils.saveDB(this, "test.db");
			DBUtils.saveDB(this, "errors.db");
			return true;
		} else if (id == R.id.action_clear_db) {
			clearExceptions();
			return true;
		}
		return false;
	}

	private void clearExceptions()
	{
		//clear db or ask user to tap multiple times first
		if ((System.currentTimeMillis() - lastDeleteTime) > 1000) {
			//reset if counter is set for too long
			deleteCounter =	0;
			lastDeleteTime = System.currentTimeMillis();
		}
		// Trace: the first tap moves the counter from 0 to 1 and shows "Tap 7 more"; the seventh
		// tap reaches 7 and shows "Tap 1 more"; an eighth tap within a second finds 7 and deletes.
		// A pause of more than a second resets the counter to 0 first, so that tap counts as the
		// first again.
		if (deleteCounter < 7) {
			deleteCounter++;
			lastDeleteTime = System.currentTimeMillis();
			// Replacing the toast keeps old countdown messages from queueing behind the new one.
			if (toast != null) {
				toast.cancel();
			}
			toast =	Toast.makeText(this, "Tap " + (8 - deleteCounter) + " more times to clear the database", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// Reset before deleting so the next clear needs the full tap sequence again.
			deleteCounter =	0;
			try {
				SFA.getErrorDBHelper().getReadableDatabase().execSQL("DELETE FROM errors");
				SFA.showToast("Cleared errors database", Toast.LENGTH_LONG);
				// Reloads the now-empty table into a new adapter.
				fillExceptionsList();
			} catch (Exception e) {

			}
		}
	}

	private void sendDBFile()
	{
		DBUtils.sendDB(this, "test.db");
	}

	@Override public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == READ_EXTERNAL_STORAGE_REQUEST) {
			// An empty result array, as when the request is interrupted, is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendDBFile();
			} else {
				SFA.showToast("Sorry! We need access to the external storage to take db file", Toast.LENGTH_LONG);
			}
		}
	}

	@Override public ArrayList<ContextAction> getCommandActions()
	{
		return null;
	}
}
