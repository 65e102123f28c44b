/*
 * Distributes the first four dashboard items, in the order they are added, over four containers,
 * one item each.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class QuadLayoutManager extends DashboardLayoutManager {

    public QuadLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mFirstLayout;
    private LinearLayout mSecondLayout;
    private LinearLayout mThirdLayout;
    private LinearLayout mFourthLayout;


    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_quad, parent, false);

        // All four containers must be looked up here before any addView call, because addView
        // dereferences them.
        mFirstLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_quad_1);
        mSecondLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_quad_2);
        mThirdLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_quad_3);
        mFourthLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_quad_4);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // mViews.size() after super.addView gives the item's 1-based position, which maps items 1
        // to 4 onto containers 1 to 4. A fifth item matches no branch and stays only in mViews
        // without being attached.
        if (mViews.size() == 1)
            mFirstLayout.addView(itemView);
        else if (mViews.size() == 2)
            mSecondLayout.addView(itemView);
        else if (mViews.size() == 3)
            mThirdLayout.addView(itemView);
        else if (mViews.size() == 4)
            mFourthLayout.addView(itemView);
    }
}
