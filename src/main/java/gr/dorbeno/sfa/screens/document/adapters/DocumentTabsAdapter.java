/*
 * Serves the two pages of a document screen: page 0 is the details fragment and page 1 is the
 * items list fragment, both set up and handed out by the shared DocumentManager. When the pager
 * attaches a page, the adapter stores that fragment by position and passes it to an optional
 * listener. Callers can therefore reach the live fragment even when the fragment manager restores
 * a page without calling getItem.
 */
package gr.dorbeno.sfa.screens.document.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.utils.log.LogCat;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class DocumentTabsAdapter extends FragmentPagerAdapter {

    /**
     * Called from instantiateItem each time a page is attached, whether the fragment was newly
     * created or restored.
     */
    public interface FragmentInstantiatedListener {
        void fragmentInstantiated(int position, Fragment fragment);
    }

    private final DocumentManager mDocumentManager;
    private final CursorRow mContextRow;
    private FragmentInstantiatedListener mListener;
    /**
     * Filled in instantiateItem, keyed by page position 0 or 1.
     */
    private SparseArray<Fragment> mFragments;

    public DocumentTabsAdapter(FragmentManager fm, DocumentManager documentManager, CursorRow contextRow) {
        super(fm);
        mDocumentManager = documentManager;
        mContextRow = contextRow;
        mFragments = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Each branch calls the matching setup method on the manager before asking it for the
            // fragment of that page.
            if (position == 0) {
                mDocumentManager.setupDetails();
                return mDocumentManager.getDetailsFragment();
            } else if (position == 1) {
                mDocumentManager.setupItemsList();
                return mDocumentManager.getListFragment();
            }
        } catch (Exception e) {
            // A failure during setup is only logged, and control falls through to return null.
            LogCat.log(() -> "Tabs not created properly");
        }

        // Reached for any position other than 0 and 1, and after a caught exception.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter returns the fragment already held by the manager for this position,
        // and calls getItem only when there is none.
        Object item = super.instantiateItem(container, position);

        // The instanceof check also skips a null item, so nothing is stored or reported for a
        // failed page.
        if (item instanceof Fragment) {
            mFragments.put(position, (Fragment) item);
            if (mListener != null) {
                mListener.fragmentInstantiated(position, (Fragment) item);
            }
        }
        return item;
    }

    public void setOnFragmentInstantiatedListener(FragmentInstantiatedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // Show 2 total pages.
        return 2;
    }

}
