/*
 * Base for screen-bound features: start and stop call startFunction and stopFunction only on a
 * real state change, so repeated calls never register or unregister twice.
 */
package gr.dorbeno.sfa.ui.base.functionalities;

import android.content.Context;

abstract public class ScreenFunctionality {

  protected final Context mContext;
  boolean mStarted;

  public ScreenFunctionality(Context context) {
    mContext = context;
  }

  public void start() {
    if (!mStarted) {
      mStarted = true;
      startFunction();
    }
  }

  protected abstract void startFunction();

  void stop() {
    if (mStarted) {
      stopFunction();
      mStarted = false;
    }
  }

  protected abstract void stopFunction();
}
