/*
 * Turns local sync broadcasts into listener callbacks while the screen functionality runs. Senders
 * use the BROADCAST_SYNC action and put BROADCAST_SYNC_STARTED or BROADCAST_SYNC_FINISHED in the
 * BROADCAST_SYNC_PARAM string extra. The receiver maps these values to onSyncStarted and
 * onSyncFinished. startFunction and stopFunction register and unregister the same lazily created
 * receiver instance.
 */
package gr.dorbeno.sfa.ui.base.functionalities.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.ui.base.functionalities.ScreenFunctionality;

public class SyncProgressFunctionality extends ScreenFunctionality {

    public interface SyncProgressListener {
        void onSyncStarted();
        void onSyncFinished();
    }

    /**
     * The receiver filters on this action alone; the sync phase travels separately in the extra
     * named by BROADCAST_SYNC_PARAM.
     */
    public static final String BROADCAST_SYNC = "BROADCAST_SYNC";
    public static final String BROADCAST_SYNC_PARAM = "BROADCAST_SYNC_PARAM";
    public static final String BROADCAST_SYNC_STARTED = "BROADCAST_SYNC_STARTED";
    public static final String BROADCAST_SYNC_FINISHED = "BROADCAST_SYNC_FINISHED";

    private BroadcastReceiver mReceiver;

    private final SyncProgressListener mListener;

    public SyncProgressFunctionality(Context context, SyncProgressListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void startFunction() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(getReceiver(), new IntentFilter(BROADCAST_SYNC));
    }

    @Override protected void stopFunction() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getReceiver());
    }

    /**
     * The receiver is cached so that the instance unregistered in stopFunction is the one
     * registered in startFunction.
     */
    private BroadcastReceiver getReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mListener != null) {
                        String param = intent.getStringExtra(BROADCAST_SYNC_PARAM);
                        // A missing or empty extra, or any value other than the two phase
                        // constants, is ignored and calls nothing; with no listener, the extra is
                        // not read at all.
                        if (!TextUtils.isEmpty(param)) {
                            if (param.equals(BROADCAST_SYNC_STARTED)) {
                                mListener.onSyncStarted();
                            } else if (param.equals(BROADCAST_SYNC_FINISHED)) {
                                mListener.onSyncFinished();
                            }
                        }
                    }
                }
            };
        }
        return mReceiver;
    }
}
