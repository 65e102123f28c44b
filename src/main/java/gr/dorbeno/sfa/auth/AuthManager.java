package gr.dorbeno.sfa.auth;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.SFA;

/**
 * Class that triggers broadcasts when authentications errors appear.
 */
public class AuthManager {

    static final String AUTH_LOCAL_INTENT = "AUTH_LOCAL_INTENT";
    static final String AUTH_ERROR = "AUTH_ERROR";

    private static AuthManager instance;
    /**
     * Shared flag that stops several screens from reacting to the same error at once; nothing here
     * resets it to false on its own.
     */
    private boolean mIsReacting;

    /**
     * Lazy, unsynchronised creation; it is expected to be called from a single thread.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * Puts the exception on intent as {@link #AUTH_ERROR} and sets broadcast with Local Broadcast Manager.
     *
     * @param exception the authentication error to report
     */
    public static void reportError(Exception exception) {
        // The action and extra key must match what the receiver in AuthFunctionality filters on
        // and reads.
        Intent intent = new Intent(AuthManager.AUTH_LOCAL_INTENT);
        intent.putExtra(AuthManager.AUTH_ERROR, exception);
        LocalBroadcastManager.getInstance(SFA.getContext()).sendBroadcast(intent);
    }

    public void setReactingOnError(boolean isReactingOnError) {
        mIsReacting = isReactingOnError;
    }

    public boolean isReactingOnError() {
        return mIsReacting;
    }
}
