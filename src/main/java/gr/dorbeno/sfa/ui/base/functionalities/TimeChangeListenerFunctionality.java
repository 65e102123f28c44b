/*
 * Notifies a listener on each system ACTION_TIME_TICK broadcast, which Android sends once a
 * minute, while the screen is active.
 */
package gr.dorbeno.sfa.ui.base.functionalities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class TimeChangeListenerFunctionality extends ScreenFunctionality {

  private final TimeChangeListener mListener;
  private BroadcastReceiver mTimeReceiver;

  public TimeChangeListenerFunctionality(Context context, TimeChangeListener listener) {
    super(context);
    mListener = listener;
  }

  @Override
  protected void startFunction() {

    IntentFilter actionIntentFilter = new IntentFilter();

    actionIntentFilter.addAction(Intent.ACTION_TIME_TICK);

    // Registered on the context itself rather than through LocalBroadcastManager, since time ticks
    // are system broadcasts; the cached receiver lets stopFunction unregister the same instance.
    mContext.registerReceiver(getTimeChangeReceiver(), actionIntentFilter);
  }

  @Override
  protected void stopFunction() {
    mContext.unregisterReceiver(getTimeChangeReceiver());
  }

  private BroadcastReceiver getTimeChangeReceiver() {

    if (mTimeReceiver == null) {
      mTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          if (mListener != null) {
            mListener.onTimeChanged();
          }
        }
      };
    }
    return mTimeReceiver;
  }

  public interface TimeChangeListener {
    void onTimeChanged();
  }
}
