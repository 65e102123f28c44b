/*
 * Sends a local broadcast with the overlay keyboard action, which a running
 * OverlayKeyboardFunctionality receives and answers by showing its keyboard.
 */
package gr.dorbeno.sfa.ui.base.functionalities.overlaykeyboard;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OverlayKeyboardCaller {
    public static void callKeyboard(Context context) {
        Intent intent = new Intent(OverlayKeyboardFunctionality.OVERLAY_KEYBOARD_LOCAL_INTENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
