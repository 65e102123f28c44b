/*
 * Sends a local broadcast with action LOADING_INDICATION_LOCAL_INTENT whose IS_LOADING boolean
 * extra carries the isMapScreen argument, delivered through LocalBroadcastManager in the
 * application context to any receiver registered for that action.
 */
package gr.dorbeno.sfa.ui.loading;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.SFA;

public class LoadingIndicator {

    /** Indication state, Argument**/
    public final static String IS_LOADING = "IS_LOADING";

    public static final String LOADING_INDICATION_LOCAL_INTENT = "LOADING_INDICATION_LOCAL_INTENT";


    public static void setLoading(String message, boolean isMapScreen) {
        Intent loadingIndicatorIntent = new Intent(LOADING_INDICATION_LOCAL_INTENT);
        loadingIndicatorIntent.putExtra(IS_LOADING, isMapScreen);
        LocalBroadcastManager.getInstance(SFA.getContext())
                .sendBroadcast(loadingIndicatorIntent);
    }
}
