/*
 * Shows an overlay keyboard at the bottom of the activity's root view group whenever a local
 * broadcast with OVERLAY_KEYBOARD_LOCAL_INTENT arrives, such as one sent by OverlayKeyboardCaller.
 * startFunction registers a lazily created receiver, and stopFunction unregisters that same
 * instance. After the keyboard is placed, the listener gets it through onKeyboardReady.
 */
package gr.dorbeno.sfa.ui.base.functionalities.overlaykeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.ui.base.BaseActivity;
import gr.dorbeno.sfa.ui.base.functionalities.ScreenFunctionality;
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard;
import gr.dorbeno.sfa.utils.UIUtils;

public class OverlayKeyboardFunctionality extends ScreenFunctionality {

    public interface OverlayKeyboardListener {
        void onKeyboardReady(OverlayKeyboard overlayKeyboard);
    }

    final public static String  OVERLAY_KEYBOARD_LOCAL_INTENT = "OVERLAY_KEYBOARD_LOCAL_INTENT";

    private OverlayKeyboard mOverlayKeyboard;
    private BroadcastReceiver mReceiver;
    private final OverlayKeyboardListener mListener;

    public OverlayKeyboardFunctionality(Context context, OverlayKeyboardListener listener) {
        super(context);
        mListener = listener;
    }

    @Override protected void startFunction() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(getReceiver(), new IntentFilter(OVERLAY_KEYBOARD_LOCAL_INTENT));
    }

    @Override protected void stopFunction() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getReceiver());
    }

    /**
     * Returns one cached receiver so that stopFunction removes exactly the object that
     * startFunction registered.
     */
    private BroadcastReceiver getReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    showKeyboard();
                }
            };
        }
        return mReceiver;
    }

    private void showKeyboard() {
        // Only a BaseActivity context offers the root view group that hosts the keyboard, so any
        // other context ignores the broadcast.
        if (!(mContext instanceof BaseActivity)) {
            return;
        }
        // Each broadcast creates and places a new keyboard and overwrites this field with it.
        mOverlayKeyboard = new OverlayKeyboard(mContext);
        UIUtils.placeView(((BaseActivity) mContext).getRootViewGroup(), mOverlayKeyboard, UIUtils.Position.BOTTOM);
        if (mListener != null) {
            mListener.onKeyboardReady(mOverlayKeyboard);
        }
    }
}
