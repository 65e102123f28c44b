/*
 * Relays sync progress to a listener. While started, it receives local BROADCAST_SYNC intents,
 * reads their status extra and calls onSyncStarted or onSyncFinished. Registration in
 * startFunction and removal in stopFunction share one lazily created receiver, so the object
 * unregistered is the one that was registered.
 */
package gr.dorbeno.sfa.screens.base.functionalities.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.screens.base.functionalities.ScreenFunctionality;

public class SyncProgressFunctionality extends ScreenFunctionality {

    public static final String BROADCAST_SYNC = "BROADCAST_SYNC";
    public static final String BROADCAST_SYNC_PARAM = "BROADCAST_SYNC_PARAM";
    public static final String BROADCAST_SYNC_STARTED = "BROADCAST_SYNC_STARTED";
    public static final String BROADCAST_SYNC_FINISHED = "BROADCAST_SYNC_FINISHED";
    private final SyncProgressListener mListener;
    private BroadcastReceiver mReceiver;


    public SyncProgressFunctionality(Context ctx, SyncProgressListener listener) {
        super(ctx);
        mListener = listener;
    }

    @Override
    protected void startFunction() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(getReceiver(),
                new IntentFilter(BROADCAST_SYNC));
    }

    @Override
    protected void stopFunction() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getReceiver());
    }

    private BroadcastReceiver getReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Without a listener there is nothing to notify, so the intent is dropped
                    // before its extra is read.
                    if (mListener == null)
                        return;
                    String status = intent.getStringExtra(BROADCAST_SYNC_PARAM);
                    // A missing or empty status extra is ignored, since TextUtils.isEmpty is true
                    // for both null and an empty string.
                    if (TextUtils.isEmpty(status))
                        return;

                    // Any status other than the two known constants falls through with no callback
                    // at all.
                    if (status.equals(BROADCAST_SYNC_STARTED)) {
                        mListener.onSyncStarted();

                    } else if (status.equals(BROADCAST_SYNC_FINISHED)) {
                        mListener.onSyncFinished();
                    }
                }
            };
        }
        return mReceiver;
    }

    public interface SyncProgressListener {

        void onSyncStarted();
        void onSyncFinished();
    }
}
