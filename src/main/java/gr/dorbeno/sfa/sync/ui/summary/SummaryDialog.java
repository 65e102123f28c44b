/*
 * Shows a sync summary whose text toggles between a short and a full version, with a button to
 * share the text currently shown. Both strings should be set before the dialog starts, since
 * onStart puts the selected one on screen. The neutral button flips mShowingFullMessage, then
 * swaps both the message and its own label.
 */
package gr.dorbeno.sfa.sync.ui.summary;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import gr.dorbeno.sfa.utils.UIUtils;

public class SummaryDialog extends AlertDialog
{

	private Button moreInfoButton;
	private String mNormalMessage;
	private String mFullMessage;
	private boolean mShowingFullMessage = false;

	public SummaryDialog(final Context context)
	{
		super(context);
		setTitle("Summary");
		// Buttons get null listeners here only so that they exist; onStart attaches the real
		// handlers.
		setButton(AlertDialog.BUTTON_POSITIVE, "OK", (OnClickListener) null);
		setButton(AlertDialog.BUTTON_NEGATIVE, "SHARE", (OnClickListener) null);
		setButton(AlertDialog.BUTTON_NEUTRAL, "SHOW MORE", (OnClickListener) null);
		setMessage("");
	}

	@Override protected void onStart()
	{
		// getButton returns views only once the dialog has been built, hence the null checks and
		// doing this work in onStart.
		final Button shareButton = this.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (shareButton != null) {
			// A View listener set directly replaces AlertDialog's own handler, so the dialog stays
			// open after sharing or toggling, while OK still dismisses it.
			shareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(final View v)
				{
					UIUtils.shareMessage(getContext(), getMessage());
				}
			});
		}

		moreInfoButton = this.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (moreInfoButton != null) {
			moreInfoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(final View v)
				{
					changeMessage();
					setMoreInfoButtonText();
				}
			});
		}

		setMessage(getMessage());
	}

	private void changeMessage()
	{
		mShowingFullMessage = !mShowingFullMessage;

		setMessage(getMessage());
	}

	private void setMoreInfoButtonText()
	{
		if (mShowingFullMessage) {
			moreInfoButton.setText("SHOW LESS");
		} else {
			moreInfoButton.setText("SHOW ALL");
		}
	}

	private CharSequence getMessage()
	{
		if (mShowingFullMessage) {
			return mFullMessage;
		}

		return mNormalMessage;
	}

	public void setRecordsMessage(final String recordsString)
	{
		mNormalMessage = recordsString;
	}

	public void setFullRecordsMessage(final String foundString)
	{
		mFullMessage = foundString;
	}
}
