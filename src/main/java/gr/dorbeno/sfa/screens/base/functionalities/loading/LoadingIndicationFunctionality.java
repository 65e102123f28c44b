/*
 * While started, listens on the local broadcast manager for loading-indication intents and passes
 * their IS_LOADING flag to a LoadingStateListener. One lazily created receiver is registered in
 * startFunction and removed in stopFunction.
 */
package gr.dorbeno.sfa.screens.base.functionalities.loading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.screens.base.functionalities.ScreenFunctionality;

public class LoadingIndicationFunctionality extends ScreenFunctionality
{

    private final LoadingStateListener mListener;
    private BroadcastReceiver mLoadingReceiver;

    public LoadingIndicationFunctionality(Context context, LoadingStateListener listener)
    {
        super(context);
        mListener = listener;
    }

    @Override
    protected void startFunction()
    {

        LocalBroadcastManager
                .getInstance(mContext)
                .registerReceiver(getLoadingReceiver(),
                        new IntentFilter("LOADING_INDICATION_LOCAL_INTENT"));
    }

    @Override
    protected void stopFunction()
    {
        LocalBroadcastManager
                .getInstance(mContext)
                .unregisterReceiver(getLoadingReceiver());
    }


    private BroadcastReceiver getLoadingReceiver()
    {
        // The receiver is created once so the unregister call in stopFunction gets the instance
        // that was registered. A fresh receiver there would leave the registered one in place.
        if (mLoadingReceiver == null)
        {
            mLoadingReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // A missing IS_LOADING extra reads as false, so such an intent reports that
                    // loading has finished.
                    boolean isLoading = intent.getBooleanExtra("IS_LOADING", false);

                    if (mListener != null) mListener.onLoadingStateChanged(isLoading);
                }
            };
        }
        return mLoadingReceiver;
    }


    public interface LoadingStateListener
    {
        void onLoadingStateChanged(boolean loading);
    }
}
