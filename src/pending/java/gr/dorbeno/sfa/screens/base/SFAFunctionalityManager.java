package gr.dorbeno.sfa.screens.base;

import android.content.Context;

import gr.dorbeno.sfa.auth.AuthFunctionality;
import gr.dorbeno.sfa.ui.base.functionalities.FunctionalityManager;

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
        mFunctionalities.add(functionality);
        functionality.start();
        return this;
    }
}
