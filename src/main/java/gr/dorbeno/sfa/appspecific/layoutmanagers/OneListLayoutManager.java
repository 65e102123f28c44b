/*
 * Puts every dashboard item, in the order it arrives, into one container taken from the inflated
 * layout.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class OneListLayoutManager extends DashboardLayoutManager {

    public OneListLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mMainLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_one_list, parent, false);

        mMainLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_mainitem);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // There is no position or location check here, so any number of items is attached.
        // mMainLayout is null until inflateLayout runs, so calling addView earlier throws a
        // NullPointerException.
        mMainLayout.addView(itemView);
    }
}
