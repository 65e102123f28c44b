package gr.dorbeno.sfa.ui.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.ui.base.functionalities.ErrorReceiverFunctionality;
import gr.dorbeno.sfa.ui.base.functionalities.FunctionalityManager;

import java.util.ArrayList;

/**
 * Abstract class to provide common parents functionality to all fragments.
 */
public abstract class BaseFragment extends Fragment implements ErrorReceiverFunctionality.ErrorListener {

  /**
   * Callbacks to be called when fragment is ready.
   */
  protected ArrayList<OnFragmentReadyCallback> mReadyCallbackList;

  /**
   * Callbacks to be called when fragment is detached from parent activity.
   */
  protected ArrayList<OnFragmentDetachedCallback> mDetachedCallbackList;
  /**
   * Functionalities for {@link BaseFragment} life cycle.
   */
  private FunctionalityManager mFunc;

  /**
   * Lists are created here so add/remove/notify can be called before onCreate.
   */
  public BaseFragment() {
    super();
    mReadyCallbackList = new ArrayList<>();
    mDetachedCallbackList = new ArrayList<>();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  protected FunctionalityManager getFunctionalityManager() {
    if (mFunc == null) {
      // Uses getContext(), so this must be called while the fragment is attached or the context is
      // null.
      mFunc = new FunctionalityManager(getContext());
    }
    return mFunc;
  }

  @Override
  public void onResume() {
    if (mFunc != null) {
      mFunc.resumeFunctionalities();
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    if (mFunc != null) {
      mFunc.pauseFunctionalities();
    }
    super.onPause();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Listeners are told before both lists are cleared; after detaching, callbacks must be
    // registered again.
    notifyDetached();
    mReadyCallbackList.clear();
    mDetachedCallbackList.clear();
  }

  @Override
  public void onErrorOccurred(String errorMessage) {
    // What should we do with an error when receiver is unregistered?
    try {
      // Exceptions are swallowed since errors may arrive while the fragment is no longer attached.
      SFA.showToast(errorMessage, Toast.LENGTH_LONG);
    } catch (Exception e) {}
  }

  @Override
  public void onUserMessage(String errorMessage) {
    SFA.showToast(errorMessage, Toast.LENGTH_LONG);
  }

  /**
   * Add a callback to be called when fragment is ready.
   *
   * @param callback The callback to add.
   */
  public void addOnFragmentReadyCallback(OnFragmentReadyCallback callback) {
    // Duplicates are ignored, so each callback is notified at most once per event.
    if (!mReadyCallbackList.contains(callback)) {
      mReadyCallbackList.add(callback);
    }
  }

  /**
   * Remove a callback to be called when fragment is ready.
   *
   * @param callback The callback to remove.
   */
  public void removeOnFragmentReadyCallback(OnFragmentReadyCallback callback) {
    mReadyCallbackList.remove(callback);
  }

  protected void notifyReady() {
    if (mReadyCallbackList != null) {
      // Callbacks must not add or remove ready callbacks while being notified, or the iteration
      // fails.
      for (OnFragmentReadyCallback callback : mReadyCallbackList) {
        callback.onFragmentReady(this);
      }
    }
  }

  /**
   * Add a callback to be called when fragment is detached from parent activity.
   *
   * @param callback The callback to add.
   */
  public void addOnFragmentDetachedCallback(OnFragmentDetachedCallback callback) {
    if (!mDetachedCallbackList.contains(callback)) {
      mDetachedCallbackList.add(callback);
    }
  }

  /**
   * Remove a callback to be called when fragment is detached from parent activity.
   *
   * @param callback The callback to remove.
   */
  public void removeOnFragmentDetachedCallback(OnFragmentDetachedCallback callback) {
    mDetachedCallbackList.remove(callback);
  }

  protected void notifyDetached() {
    if (mReadyCallbackList != null) {
      for (OnFragmentDetachedCallback callback : mDetachedCallbackList) {
        callback.onFragmentDetached(this);
      }
    }
  }

  /**
   * Used as callback to be called when a {@link BaseFragment} is ready.
   */
  public interface OnFragmentReadyCallback {

    /**
     * Called when the {@link BaseFragment} is ready.
     *
     * @param baseFragment the {@link BaseFragment}.
     */
    void onFragmentReady(BaseFragment baseFragment);
  }

  /**
   * Used as callback to be called when a {@link BaseFragment} is detached from parent activity.
   */
  public interface OnFragmentDetachedCallback {

    /**
     * Called when the {@link BaseFragment} is detached from parent activity.
     *
     * @param baseFragment the {@link BaseFragment}.
     */
    void onFragmentDetached(BaseFragment baseFragment);
  }
}
