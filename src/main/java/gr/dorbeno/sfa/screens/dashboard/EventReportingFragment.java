/*
 * Fragment that tells one registered listener when it is detached; a later setOnEventListener call
 * replaces the earlier listener.
 */
package gr.dorbeno.sfa.screens.dashboard;

import androidx.fragment.app.Fragment;

public class EventReportingFragment extends Fragment {

    private FragmentEventListener mListener;

    @Override
    public void onDetach() {
        super.onDetach();

        // With no listener set, detaching reports nothing.
        if (mListener != null) {
            mListener.onDetached(this);
        }
    }

    public void setOnEventListener(FragmentEventListener listener) {
        this.mListener = listener;
    }

    public interface FragmentEventListener {
        void onDetached(Fragment fragment);
    }
}
