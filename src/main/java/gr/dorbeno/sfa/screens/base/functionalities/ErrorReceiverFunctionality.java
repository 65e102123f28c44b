/*
 * While started, listens on the local broadcast manager for error-report intents and forwards them
 * to an ErrorListener. An intent carrying an error message becomes onErrorOccurred, and one
 * without becomes onUserMessage with its message body. Each distinct error seen is remembered, so
 * a repeat that is flagged to be ignored is dropped.
 */
package gr.dorbeno.sfa.screens.base.functionalities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class ErrorReceiverFunctionality extends ScreenFunctionality
{
    private final ErrorListener mListener;
    private final ArrayList<String> mErrors = new ArrayList<>();
    private BroadcastReceiver mErrorReceiver;

    public ErrorReceiverFunctionality(Context context, ErrorListener listener)
    {
        super(context);
        mListener = listener;
    }

    @Override
    protected void startFunction()
    {
        LocalBroadcastManager
                .getInstance(mContext)
                .registerReceiver(getErrorReceiver(),
                        new IntentFilter("ERROR_REPORT_LOCAL_INTENT"));
    }

    @Override
    protected void stopFunction()
    {
        LocalBroadcastManager
                .getInstance(mContext)
                .unregisterReceiver(getErrorReceiver());
    }

    private BroadcastReceiver getErrorReceiver()
    {
        // One receiver is built lazily and reused, so stopFunction unregisters the same object
        // that startFunction registered.
        if (mErrorReceiver == null)
        {
            mErrorReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String error = intent.getStringExtra("ERROR_MESSAGE_EXTRA");
                    boolean ignoreError = intent.getBooleanExtra("ERROR_IGNORE", false);

                    if (error == null)
                    {
                        // MESSAGE_BODY may be absent, and onUserMessage then receives null.
                        String message = intent.getStringExtra("MESSAGE_BODY");


                        if (mListener != null) mListener.onUserMessage(message);
                    }
                    else if (mErrors.contains(error) && ignoreError) return;

                    if (!mErrors.contains(error)) mErrors.add(error);
                    if (mListener != null && error != null) mListener.onErrorOccurred(error);
                }
            };
        }
        return mErrorReceiver;
    }

    public interface ErrorListener
    {
        void onErrorOccurred(String errorMessage);

        void onUserMessage(String message);
    }

}
