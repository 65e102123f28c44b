/*
 * Shows an overlay keyboard on request. While started, it listens for local
 * OVERLAY_KEYBOARD_LOCAL_INTENT broadcasts. Each broadcast builds a new OverlayKeyboard, places it
 * at the bottom of the hosting activity's root view and passes it to the listener. startFunction
 * registers and stopFunction unregisters the same lazily created receiver, so the one removed is
 * the one that was added.
 */
package gr.dorbeno.sfa.screens.base.functionalities.overlaykeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.screens.base.functionalities.ScreenFunctionality;
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard;
import gr.dorbeno.sfa.utils.UIUtils;

public class OverlayKeyboardFunctionality extends ScreenFunctionality {

	public static final String OVERLAY_KEYBOARD_LOCAL_INTENT = "OVERLAY_KEYBOARD_LOCAL_INTENT";
	private final OverlayKeyboardListener mListener;
	private BroadcastReceiver mReceiver;
	private OverlayKeyboard mOverlayKeyboard;

	public OverlayKeyboardFunctionality(Context ctx, OverlayKeyboardListener listener) {
		super(ctx);
		mListener = listener;
	}

	@Override
	protected void startFunction() {
		LocalBroadcastManager.getInstance(mContext).registerReceiver(getReceiver(),
				new IntentFilter(OVERLAY_KEYBOARD_LOCAL_INTENT));
	}

	@Override
	protected void stopFunction() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getReceiver());
	}

	private BroadcastReceiver getReceiver() {
		// Built once and reused, because unregisterReceiver needs the very instance that was
		// registered.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					showKeyboard();
				}
			};
		}
		return mReceiver;
	}

	private void showKeyboard() {
		// Only a BaseActivity provides the root view group that hosts the keyboard; with any other
		// context the request does nothing and the listener is not called.
		if (!(mContext instanceof BaseActivity))
			return;
		mOverlayKeyboard = new OverlayKeyboard(mContext);
		UIUtils.placeView(((BaseActivity) mContext).getRootViewGroup(), mOverlayKeyboard, UIUtils.Position.BOTTOM);
		if (mListener != null)
			mListener.onKeyboardReady(mOverlayKeyboard);
	}

	public interface OverlayKeyboardListener {

		void onKeyboardReady(OverlayKeyboard keyboard);
	}
}
