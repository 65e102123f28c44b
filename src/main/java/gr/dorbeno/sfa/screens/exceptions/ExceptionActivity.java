/*
 * Displays one logged exception passed in by the launching screen: onCreate reads an ExceptionLog
 * parcel from the intent, then fills the message view and a scrollable stack-trace view from it.
 * The menu's send action joins the message and stack trace with a blank line and hands that text
 * to the shared share helper. If no log was passed, loadException returns early and the views keep
 * whatever the layout defines.
 */
package gr.dorbeno.sfa.screens.exceptions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.screens.base.SFABaseActivity;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.errors.ExceptionLog;

import java.util.ArrayList;

/**
 * Shows details of an exception
 */
public class ExceptionActivity extends SFABaseActivity
{

	/**
	 * Intent extra key under which the caller puts a Parcelable ExceptionLog; ExceptionsScreen
	 * uses it when a row is tapped.
	 */
	public static final String PARAM_EXCEPTION = "PARAM_EXCEPTION";
	/**
	 * Set only from the intent and stays null when the extra is absent.
	 */
	private ExceptionLog mExLog;

	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception_details);
		setTitle("Exception report");
		// Must run before loadException, which reads mExLog.
		getIntentParams();
		loadException();
	}

	public void getIntentParams()
	{
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(PARAM_EXCEPTION)) {
				mExLog = intent.getParcelableExtra(PARAM_EXCEPTION);
			}
		}
	}

	private void loadException()
	{
		if (mExLog == null) {
			return;
		}
		((TextView) findViewById(R.id.exception_activity_message)).setText(mExLog.message);
		TextView stackTraceView = findViewById(R.id.exception_activity_stacktrace);
		// Lets a long stack trace scroll inside the TextView itself.
		stackTraceView.setMovementMethod(new ScrollingMovementMethod());
		stackTraceView.setText(mExLog.stackTrace);
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exceptionactivity, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Base-class items are handled first; only items it does not claim reach the send check.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		int id = item.getItemId();

		if (id == R.id.action_send_exception) {
			shareException();
			return true;
		}
		return false;
	}

	private void sendExceptionEmail()
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Exception report");
		String message = mExLog.message + "\n\n" + mExLog.stackTrace;
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		try {
			startActivity(Intent.createChooser(emailIntent, "Send exception report"));
		} catch (android.content.ActivityNotFoundException ex) {
			SFA.showToast("There are no email clients installed.", Toast.LENGTH_LONG);
		}
	}

	private void shareException()
	{
		// Same text layout as the email body: message, blank line, then stack trace.
		String message = mExLog.message + "\n\n" + mExLog.stackTrace;
		UIUtils.shareMessage(this, message);
	}

	@Override public ArrayList<ContextAction> getCommandActions()
	{
		return null;
	}
}
