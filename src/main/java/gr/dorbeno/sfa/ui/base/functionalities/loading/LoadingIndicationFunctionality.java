/*
 * Relays loading-state local broadcasts to a listener while the screen functionality is running.
 * startFunction registers one lazily created receiver for the "LOADING_INDICATION_LOCAL_INTENT"
 * action, and stopFunction unregisters that same instance, so the two calls must come in pairs.
 * Each received intent's "IS_LOADING" boolean extra is passed to the listener, and it reads as
 * false when the extra is absent.
 */
package gr.dorbeno.sfa.ui.base.functionalities.loading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.ui.base.functionalities.ScreenFunctionality;

public class LoadingIndicationFunctionality extends ScreenFunctionality {

    public interface LoadingStateListener {
        void onLoadingStateChanged(boolean isLoading);
    }

    private BroadcastReceiver mLoadingReceiver;

    private final LoadingStateListener mListener;

    public LoadingIndicationFunctionality(Context context, LoadingStateListener listener) {
        super(context);
        mListener = listener;
    }

    @Override protected void startFunction() {
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(getLoadingReceiver(), new IntentFilter("LOADING_INDICATION_LOCAL_INTENT"));
    }

    @Override protected void stopFunction() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getLoadingReceiver());
    }

    /**
     * Creates the receiver on first use and returns the same instance after that, because
     * unregisterReceiver must get the exact object that startFunction registered.
     */
    private BroadcastReceiver getLoadingReceiver() {
        if (mLoadingReceiver == null) {
            mLoadingReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    boolean isLoading = intent.getBooleanExtra("IS_LOADING", false);
                    if (mListener != null) {
                        mListener.onLoadingStateChanged(isLoading);
                    }
                }
            };
        }
        return mLoadingReceiver;
    }
}
