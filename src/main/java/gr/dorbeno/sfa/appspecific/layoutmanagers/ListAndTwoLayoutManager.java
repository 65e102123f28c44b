/*
 * Arranges dashboard items in a left container and two right-hand containers. It chooses by each
 * item's location value and, for location "2", also by how full the first right container already
 * is.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class ListAndTwoLayoutManager extends DashboardLayoutManager {

    public ListAndTwoLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mLeftLayout;
    private LinearLayout mFirstRightLayout;
    private LinearLayout mSecondRightLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_list_and_two, parent, false);

        // The three containers are kept for addView, which therefore requires inflateLayout to
        // have run.
        mLeftLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_12_first);
        mFirstRightLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_12_second);
        mSecondRightLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_12_third);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);

        // Location "1" always goes left. Any value other than "1" or "2", including null, goes to
        // the second right container.
        if ("1".equals(itemView.mItem.dashboardLocation))
            mLeftLayout.addView(itemView);
        else if ("2".equals(itemView.mItem.dashboardLocation)) {
            // Only the first location "2" item fills the upper right slot. For example, three
            // items with location 2 end up as one in the first right container and two in the
            // second.
            if (mFirstRightLayout.getChildCount() < 1)
                mFirstRightLayout.addView(itemView);
            else
                mSecondRightLayout.addView(itemView);
        } else
            mSecondRightLayout.addView(itemView);
    }
}
