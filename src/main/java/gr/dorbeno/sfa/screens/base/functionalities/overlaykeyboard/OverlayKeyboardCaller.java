/*
 * Asks the current screen to show its overlay keyboard by sending the app-local broadcast that
 * OverlayKeyboardFunctionality listens for while started.
 */
package gr.dorbeno.sfa.screens.base.functionalities.overlaykeyboard;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OverlayKeyboardCaller {

    public static void callKeyboard(Context ctx) {
        Intent intent = new Intent(OverlayKeyboardFunctionality.OVERLAY_KEYBOARD_LOCAL_INTENT);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
