/*
 * Base for background Firebase logging tasks. Subclasses implement logInFirebase using the stored
 * context and app version, and doInBackground runs it off the main thread, discarding any
 * Exception it throws.
 */
package gr.dorbeno.sfa.utils.log;

import android.content.Context;
import android.os.AsyncTask;

public abstract class FBLogTask extends AsyncTask<Void, Void, Void> {
    protected final Context mContext;
    protected final String mAppVersion;

    public FBLogTask(Context context, String version) {
        mContext = context;
        mAppVersion = version;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            logInFirebase();
        } catch (Exception ignored) {
        }
        return null;
    }

    abstract protected void logInFirebase();
}
