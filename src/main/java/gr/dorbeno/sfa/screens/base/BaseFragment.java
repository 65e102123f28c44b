/*
 * Base for fragments that show broadcast errors and user messages as long toasts, and that lazily
 * create a FunctionalityManager whose functionalities are resumed and paused with the fragment. It
 * also keeps de-duplicated lists of ready and detached callbacks. Subclasses call notifyReady
 * themselves. onDetach notifies detached listeners and then empties both lists, so listeners must
 * register again after a later attach.
 */
package gr.dorbeno.sfa.screens.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.screens.base.functionalities.ErrorReceiverFunctionality;
import gr.dorbeno.sfa.screens.base.functionalities.FunctionalityManager;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements ErrorReceiverFunctionality.ErrorListener
{
    private FunctionalityManager mFunc;

    protected ArrayList<OnFragmentReadyCallback> mReadyCallbackList = new ArrayList<>();
    protected ArrayList<OnFragmentDetachedCallback> mDetachedCallbackList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * The manager is created on first call because requireContext throws unless the fragment is
     * attached. onResume and onPause skip it while it is null, so a manager that was never
     * requested is never resumed.
     */
    protected FunctionalityManager getFunctionalityManager()
    {
        if (mFunc == null)
            mFunc = new FunctionalityManager(requireContext());
        return mFunc;
    }

    @Override
    public void onResume()
    {
        if (mFunc != null)
            mFunc.resumeFunctionalities();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        if (mFunc != null)
            mFunc.pauseFunctionalities();
        super.onPause();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Listeners are notified before the clears so that detached listeners still receive the
        // event.
        notifyDetached();
        mReadyCallbackList.clear();
        mDetachedCallbackList.clear();
    }

    @Override
    public void onErrorOccurred(String errorMessage)
    {
        // Toast failures are swallowed here, unlike in onUserMessage, so an error report never
        // throws back into the receiver that delivered it.
        try
        {
            SFA.showToast(errorMessage, Toast.LENGTH_LONG);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onUserMessage(String message)
    {
        SFA.showToast(message, Toast.LENGTH_LONG);
    }

    public void addOnFragmentReadyCallback(OnFragmentReadyCallback callback)
    {
        // contains compares with equals, so registering the same callback twice keeps one entry
        // and gives one notification.
        if (!mReadyCallbackList.contains(callback))
        {
            mReadyCallbackList.add(callback);
        }
    }

    public void removeOnFragmentReadyCallback(OnFragmentReadyCallback callback)
    {
        mReadyCallbackList.remove(callback);
    }

    protected void notifyReady()
    {
        if (mReadyCallbackList != null)
        {
            // This loop iterates the live list, unlike notifyDetached, so a ready callback must
            // not add or remove ready callbacks while it is being notified.
            for (OnFragmentReadyCallback callback : mReadyCallbackList)
            {
                callback.onFragmentReady(this);
            }
        }
    }

    public void addOnFragmentDetachedCallback(OnFragmentDetachedCallback callback)
    {
        if (!mDetachedCallbackList.contains(callback))
        {
            mDetachedCallbackList.add(callback);
        }
    }

    public void removeOnFragmentDetachedCallback(OnFragmentDetachedCallback callback)
    {
        mDetachedCallbackList.remove(callback);
    }

    /**
     * Iterates a copy of the detached list, so a callback may remove itself while being notified.
     */
    protected void notifyDetached()
    {
        if (mReadyCallbackList != null)
        {
            for (OnFragmentDetachedCallback callback : new ArrayList<>(mDetachedCallbackList))
            {
                callback.onFragmentDetached(this);
            }
        }
    }


    public interface OnFragmentReadyCallback
    {
        void onFragmentReady(BaseFragment fragment);
    }

    public interface OnFragmentDetachedCallback
    {
        void onFragmentDetached(BaseFragment fragment);
    }
}
