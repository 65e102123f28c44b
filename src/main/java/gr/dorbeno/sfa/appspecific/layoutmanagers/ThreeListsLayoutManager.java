/*
 * Routes dashboard items into four containers, a top one and three numbered ones, by the location
 * string on each item's model. Arrival order does not matter, and several items may share a
 * container.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class ThreeListsLayoutManager extends DashboardLayoutManager {
    private LinearLayout mFirstLayout;
    private LinearLayout mSecondLayout;
    private LinearLayout mThirdlayout;
    private LinearLayout mTopLayout;

    public ThreeListsLayoutManager(Context context) {
        super(context);
    }

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_list_three, parent, false);

        // The containers are stored for addView, which needs inflateLayout to have run first.
        mFirstLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_first_item);
        mSecondLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_second_item);
        mThirdlayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_third_item);
        mTopLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_top_item);

        return root;
    }

    @Override
    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // Locations "1", "2" and "3" select the matching numbered container. Every other value,
        // including null or an empty string, falls through to the top container; location "4", for
        // example, ends up at the top.
        if ("3".equals(itemView.mItem.dashboardLocation))
            mThirdlayout.addView(itemView);
        else if ("2".equals(itemView.mItem.dashboardLocation))
            mSecondLayout.addView(itemView);
        else if ("1".equals(itemView.mItem.dashboardLocation))
            mFirstLayout.addView(itemView);
        else
            mTopLayout.addView(itemView);

    }
}
