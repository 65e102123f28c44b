package gr.dorbeno.sfa.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.dorbeno.sfa.screens.base.functionalities.ScreenFunctionality;

/**
 * Class that starts listening for authentications errors.
 * It reports them back to its listener. It will be triggered from {@link AuthManager}.
 */
public class AuthFunctionality extends ScreenFunctionality {

    private final AuthListener mListener;
    private BroadcastReceiver mAuthReceiver;

    public interface AuthListener {
        boolean onAuthError(Exception exception);
    }

    public AuthFunctionality(Context context, AuthListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void startFunction() {
        // Only local broadcasts with the auth action reach this screen while the functionality is
        // started.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(getAuthReceiver(), new IntentFilter(AuthManager.AUTH_LOCAL_INTENT));
    }

    @Override
    protected void stopFunction() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getAuthReceiver());
    }

    /**
     * @return If receiver has not been initialised yet,
     * it will initialise it with an {@link BroadcastReceiver#onReceive(Context, Intent)} override,
     * calls {@link AuthListener#onAuthError(Exception)} getting information from intent if it exists
     * and returns the {@link #mAuthReceiver} object.
     */
    private BroadcastReceiver getAuthReceiver() {
        // The receiver is created once and reused so that unregistering in stopFunction removes
        // the same instance that startFunction registered.
        if (mAuthReceiver == null) {
            mAuthReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Exception e = null;
                    try {
                        // A missing extra yields null, and any failure while reading it is
                        // swallowed, so the listener may receive a null exception.
                        e = (Exception) intent.getSerializableExtra(AuthManager.AUTH_ERROR);
                    } catch (Exception ignored) {
                    }
                    // Once a listener has claimed an error, later broadcasts are dropped until
                    // something resets the reacting flag on the manager.
                    if (!AuthManager.getInstance().isReactingOnError()) {
                        // The flag is set only when a listener exists and returns true; a null
                        // listener or a false return leaves later errors free to reach other
                        // listeners.
                        if (mListener != null ? mListener.onAuthError(e) : false) {
                            AuthManager.getInstance().setReactingOnError(true);
                        }
                    }
                }
            };
        }
        return mAuthReceiver;
    }
}
