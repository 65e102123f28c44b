/*
 * Pager adapter over FragmentStatePagerAdapter that also keeps a weak reference to the fragment at
 * each position. Subclasses supply fragments through getFragmentItem. getItem reuses a still-live
 * cached fragment before asking for a new one, and instantiateItem refreshes the cache and tells
 * an optional listener. The base class's saveState runs only after setSaveState(true).
 */
package gr.dorbeno.sfa.screens.details;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;

abstract public class FragmentReferencableAdapter extends FragmentStatePagerAdapter {
    /**
     * Weak references do not keep fragments alive; once one is cleared, getItem builds a new
     * fragment for that position.
     */
    private SparseArray<WeakReference<Fragment>> mFragments = new SparseArray<>();
    private SparseArray<FragmentDestructionParams> mDestructionParams = new SparseArray<>();
    private boolean mSaveState;
    private FragmentInstantiatedListener mListener;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {


    }

    public FragmentReferencableAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {


        if (mFragments.get(position) != null && mFragments.get(position).get() != null) {
            return mFragments.get(position).get();
        }
        Fragment fragment = getFragmentItem(position);
        mFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //deliver fragment object to viewpager
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The fragment returned by the base class may be a restored one, so the cache is
        // overwritten with it before the listener is told.
        mFragments.put(position, new WeakReference<>(fragment));
        if (mListener != null)
            mListener.fragmentInstantiated(position, fragment);
        return fragment;
    }

    /**
     * Returns the fragment held for the given position, or null if none is held.
     */
    protected Fragment getFragmentInPosition(int position) {
        WeakReference<Fragment> weakReference = mFragments.get(position);
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    @Override
    public Parcelable saveState() {
        // Without setSaveState(true) this returns null and the base adapter's page state is not
        // saved.
        if (mSaveState) {
            return super.saveState();
        }
        return null;
    }

    /**
     * Finds the destruction record whose weak reference points to this exact fragment (identity,
     * not equals) and lets the base adapter destroy it at that container and position; it stops at
     * the first match.
     */
    public void detachFragment(Fragment fragment) {
        for (int i = 0; i < mDestructionParams.size(); i++) {
            int key = mDestructionParams.keyAt(i);
            FragmentDestructionParams param = mDestructionParams.get(key);
            if (param.object.get() == fragment) {
                super.destroyItem(param.container, param.position, fragment);
                break;
            }
        }
    }

    abstract protected Fragment getFragmentItem(int position);

    public void setSaveState(boolean saveState) {
        mSaveState = saveState;
    }

    public void setOnFragmentInstantiatedListener(FragmentInstantiatedListener listener) {
        mListener = listener;
    }

    public interface FragmentInstantiatedListener {
        void fragmentInstantiated(int position, Fragment fragment);
    }

    private class FragmentDestructionParams {
        ViewGroup container;
        int position;
        WeakReference<Object> object;

        FragmentDestructionParams(ViewGroup container, int position, Object object) {
            this.container = container;
            this.position = position;
            this.object = new WeakReference<>(object);
        }
    }
}
