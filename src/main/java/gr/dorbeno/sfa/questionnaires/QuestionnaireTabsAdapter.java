/*
 * Supplies the two pages of the questionnaire pager: position 0 is the details fragment and
 * position 1 the questions fragment. The shared QuestionnaireManager sets up each one just before
 * it is returned. Every fragment the pager instantiates is recorded by position and passed to an
 * optional listener, and the page count is fixed at 2.
 */
package gr.dorbeno.sfa.questionnaires;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.log.LogCat;

public class QuestionnaireTabsAdapter extends FragmentPagerAdapter {
    private final QuestionnaireManager mQuestionnaireManager;
    /**
     * Fragments by position as last instantiated, including ones the FragmentManager restored
     * without getItem being called.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    private FragmentInstantiatedListener mListener;

    public interface FragmentInstantiatedListener {
        void fragmentInstantiated(int position, Fragment fragment);
    }

    public QuestionnaireTabsAdapter(FragmentManager fm, QuestionnaireManager questionnaireManager, CursorRow contextRow) {
        super(fm);
        mQuestionnaireManager = questionnaireManager;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // A setup failure is logged and yields null, as does any position other than 0 or 1.
            if (position == 0) {
                mQuestionnaireManager.setupDetails();
                return mQuestionnaireManager.getDetailsFragment();
            } else if (position == 1) {
                mQuestionnaireManager.setupQuestions();
                return mQuestionnaireManager.getQuestionsFragment();
            }
        } catch (Exception e) {
            LogCat.log(() -> "QuestionnaireTabs Tabs not created properly");
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment the FragmentManager already holds without calling
        // getItem, which is why recording happens here rather than in getItem.
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof Fragment) {
            mFragments.put(position, (Fragment) fragment);
            if (mListener != null) {
                mListener.fragmentInstantiated(position, (Fragment) fragment);
            }
        }
        return fragment;
    }

    public void setOnFragmentInstantiatedListener(FragmentInstantiatedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
