/*
 * Receives error and message reports sent locally with the ERROR_REPORT_LOCAL_INTENT action and
 * passes them to an ErrorListener while the screen is active. Registration follows the
 * ScreenFunctionality start/stop pair with one cached receiver. Error texts seen so far stay in
 * mErrors for the life of this object, across pauses, so repeats flagged as ignorable can be
 * dropped.
 */
package gr.dorbeno.sfa.ui.base.functionalities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class ErrorReceiverFunctionality extends ScreenFunctionality {
  private final ArrayList<String> mErrors; // errors already received, so repeats marked as ignorable are skipped
  private final ErrorListener mListener;
  private BroadcastReceiver mErrorReceiver;

  public ErrorReceiverFunctionality(Context context, ErrorListener listener) {
    super(context);
    mErrors = new ArrayList<>();
    mListener = listener;
  }

  @Override
  protected void startFunction() {
    IntentFilter actionIntentFilter = new IntentFilter();
    actionIntentFilter.addAction("ERROR_REPORT_LOCAL_INTENT");

    LocalBroadcastManager.getInstance(mContext).registerReceiver(getErrorReceiver(), actionIntentFilter);
  }

  @Override
  protected void stopFunction() {
    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getErrorReceiver());
  }

  private BroadcastReceiver getErrorReceiver() {

    if (mErrorReceiver == null) {
      mErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String msg = intent.getStringExtra("ERROR_MESSAGE_EXTRA");
          // A missing ERROR_MESSAGE_EXTRA means a plain user message: the MESSAGE_BODY extra,
          // which may be null, goes to onUserMessage and onErrorOccurred is not called.
          boolean alreadyReceived = intent.getBooleanExtra("ERROR_IGNORE", false);
          if (msg == null) {
            String body = intent.getStringExtra("MESSAGE_BODY");
            if (mListener != null) {
              mListener.onUserMessage(body);
            }
          } else if (mErrors.contains(msg) && alreadyReceived) {
            // An error is dropped only when it was seen before and ERROR_IGNORE is true; for
            // example, the same text sent twice with the flag set reaches the listener once, but
            // twice when the flag is false.
            return;
          }

          if (!mErrors.contains(msg)) {
            mErrors.add(msg);
          }

          if (mListener != null && msg != null) {
            mListener.onErrorOccurred(msg);
          }
        }
      };
    }
    return mErrorReceiver;
  }

  public interface ErrorListener {
    void onErrorOccurred(String message);

    void onUserMessage(String message);
  }
}
