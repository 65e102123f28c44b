/*
 * Holds the screen functionalities attached to one activity or fragment and drives them together.
 * Each enable method wraps a listener in a functionality built on the manager's context, appends
 * it to mFunctionalities and starts it at once, returning the manager so calls can be chained. The
 * owning screen then calls pauseFunctionalities from onPause and resumeFunctionalities from
 * onResume.
 */
package gr.dorbeno.sfa.ui.base.functionalities;

import android.content.Context;

import gr.dorbeno.sfa.ui.base.functionalities.loading.LoadingIndicationFunctionality;
import gr.dorbeno.sfa.ui.base.functionalities.overlaykeyboard.OverlayKeyboardFunctionality;

import java.util.ArrayList;

public class FunctionalityManager {

  public static final String FUNC_TIME_CHANGE_LISTENER = "FUNC_TIME_CHANGE_LISTENER";
  public static final String FUNC_ERROR_RECEIVER = "FUNC_ERROR_RECEIVER";
  protected final Context mContext;
  protected ArrayList<ScreenFunctionality> mFunctionalities;

  public FunctionalityManager(Context context) {
    mContext = context;
    mFunctionalities = new ArrayList<>();
  }

  /**
   * Calling an enable method twice adds a second, separate functionality, so each matching
   * broadcast then reaches the listener twice.
   */
  public FunctionalityManager enableErrorReceiving(ErrorReceiverFunctionality.ErrorListener errorListener) {
    ErrorReceiverFunctionality errFunc = new ErrorReceiverFunctionality(mContext, errorListener);
    mFunctionalities.add(errFunc);
    errFunc.start();
    return this;
  }

  public FunctionalityManager enableOverlayKeyboard(OverlayKeyboardFunctionality.OverlayKeyboardListener listener) {
    OverlayKeyboardFunctionality func = new OverlayKeyboardFunctionality(mContext, listener);
    mFunctionalities.add(func);
    func.start();
    return this;
  }

  public FunctionalityManager enableLoadingIndication(LoadingIndicationFunctionality.LoadingStateListener listener) {
    LoadingIndicationFunctionality func = new LoadingIndicationFunctionality(mContext, listener);
    mFunctionalities.add(func);
    func.start();
    return this;
  }

  /**
   * start does nothing for functionalities already running, so a resume right after an enable call
   * registers no receiver twice; pause stops them in the order they were enabled.
   */
  public void resumeFunctionalities() {
    for (ScreenFunctionality func : mFunctionalities) {
      func.start();
    }
  }

  public void pauseFunctionalities() {
    for (ScreenFunctionality func : mFunctionalities) {
      func.stop();
    }
  }

  public FunctionalityManager enableCompanyChangeListener(CompanySiteChangeListenerFunctionality.CompanySiteChangeListener listener) {
    CompanySiteChangeListenerFunctionality func = new CompanySiteChangeListenerFunctionality(mContext, listener);
    mFunctionalities.add(func);
    func.start();
    return this;
  }
}
