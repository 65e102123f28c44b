/*
 * Fills three fixed slots with the first three dashboard items, in the order they arrive.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class OneAndTwoLayoutManager extends DashboardLayoutManager {

    public OneAndTwoLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mFirstLayout;
    private LinearLayout mSecondLayout;
    private LinearLayout mThirdLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_one_and_two, parent, false);

        // The three containers are read by addView, so addView must be called only after this
        // method.
        mFirstLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_12_first);
        mSecondLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_12_second);
        mThirdLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_12_third);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // Because super.addView runs first, mViews.size() is the item's 1-based position. Items
        // after the third match no branch, so they are kept in mViews but never attached to the
        // view tree; a fourth item, for example, makes the size 4 and is skipped.
        if (mViews.size() == 1)
            mFirstLayout.addView(itemView);
        else if (mViews.size() == 2)
            mSecondLayout.addView(itemView);
        else if (mViews.size() == 3)
            mThirdLayout.addView(itemView);
    }
}
