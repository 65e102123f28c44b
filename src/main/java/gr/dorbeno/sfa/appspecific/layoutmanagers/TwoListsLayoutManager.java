/*
 * Splits dashboard items between a main container and a rest container according to each item's
 * location value.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class TwoListsLayoutManager extends DashboardLayoutManager {

    public TwoListsLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mMainLayout;
    private LinearLayout mRestLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        // This inflates the one-and-list layout resource and takes from it the same two containers
        // that OneAndListLayoutManager uses.
        View root = inflater.inflate(R.layout.fragment_dashboard_one_and_list, parent, false);

        mMainLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_mainitem);
        mRestLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_restitems);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // Location "1" selects the main container, any number of times. Every other value, null
        // included, goes to the rest container.
        if ("1".equals(itemView.mItem.dashboardLocation))
            mMainLayout.addView(itemView);
        else
            mRestLayout.addView(itemView);
    }
}
