/*
 * Relays in-process broadcasts carrying the company-site-change action to a listener while the
 * owning screen is active. startFunction registers a lazily built receiver with
 * LocalBroadcastManager and stopFunction unregisters that same instance, so the
 * ScreenFunctionality start/stop guard keeps the two calls paired.
 */
package gr.dorbeno.sfa.ui.base.functionalities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CompanySiteChangeListenerFunctionality extends ScreenFunctionality {
  /**
   * Senders must broadcast exactly this action through LocalBroadcastManager for the receiver to
   * fire.
   */
  public static final String COMPANY_SITE_CHANGE_INTENT_FILTER = "COMPANY_SITE_CHANGE_INTENT_FILTER";
  private BroadcastReceiver mCompanySiteChangeReceiver;
  private final CompanySiteChangeListener mListener;

  public CompanySiteChangeListenerFunctionality(Context context, CompanySiteChangeListener listener) {
    super(context);
    mListener = listener;
  }

  @Override
  protected void startFunction() {
    IntentFilter actionIntentFilter = new IntentFilter();

    actionIntentFilter.addAction(COMPANY_SITE_CHANGE_INTENT_FILTER);

    LocalBroadcastManager.getInstance(mContext).registerReceiver(getCompanySiteChangeReceiver(), actionIntentFilter);
  }

  @Override
  protected void stopFunction() {
    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getCompanySiteChangeReceiver());
  }

  /**
   * Built once and cached, so the object unregistered in stopFunction is the one registered in
   * startFunction; the intent's extras are ignored, and a null listener turns each broadcast into
   * a no-op.
   */
  private BroadcastReceiver getCompanySiteChangeReceiver() {

    if (mCompanySiteChangeReceiver == null) {
      mCompanySiteChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          if (mListener != null) {
            mListener.onCompanySiteChanged();
          }
        }
      };
    }
    return mCompanySiteChangeReceiver;
  }

  public interface CompanySiteChangeListener {
    void onCompanySiteChanged();
  }
}
