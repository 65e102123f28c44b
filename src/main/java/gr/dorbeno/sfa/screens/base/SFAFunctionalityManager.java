package gr.dorbeno.sfa.screens.base;

import android.content.Context;

import gr.dorbeno.sfa.auth.AuthFunctionality;
import gr.dorbeno.sfa.ui.base.functionalities.FunctionalityManager;
import gr.dorbeno.sfa.ui.base.functionalities.ScreenFunctionality;

/**
 * Adds auth error handling to the base functionality manager.
 */
public class SFAFunctionalityManager extends FunctionalityManager {
    public SFAFunctionalityManager(Context context) {
        super(context);
    }

    public FunctionalityManager enableAuthListener(AuthFunctionality.AuthListener listener) {
        // The new functionality is registered with the manager and started at once. Each call adds
        // another one.
        AuthFunctionality functionality = new AuthFunctionality(mContext, listener);
        // AuthFunctionality belongs to the screens family of functionalities, so it runs inside
        // one of this manager's own, which starts and stops it with the others.
        ScreenFunctionality authFunctionality = new ScreenFunctionality(mContext) {
            @Override
            protected void startFunction() {
                functionality.start();
            }

            @Override
            protected void stopFunction() {
                functionality.stop();
            }
        };
        mFunctionalities.add(authFunctionality);
        authFunctionality.start();
        return this;
    }
}
