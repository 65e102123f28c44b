/*
 * Places the first dashboard item added in a main container and every later item in a second
 * container, deciding purely by the order of arrival.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class OneAndListLayoutManager extends DashboardLayoutManager {

    public OneAndListLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mMainLayout;
    private LinearLayout mRestLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_one_and_list, parent, false);

        // These containers are cached for addView, so inflateLayout must come first.
        mMainLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_mainitem);
        mRestLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_restitems);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // super.addView has just appended the item, so a size of 1 means this is the first item
        // ever added. For example, the third add sees a size of 3 and goes to the rest container.
        if (mViews.size() == 1)
            mMainLayout.addView(itemView);
        else
            mRestLayout.addView(itemView);
    }
}
