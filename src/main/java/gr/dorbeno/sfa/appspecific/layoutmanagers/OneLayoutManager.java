/*
 * Shows a single dashboard item: only the first item added is attached, to the one container found
 * in the layout.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class OneLayoutManager extends DashboardLayoutManager {

    public OneLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mSingleLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_one, parent, false);

        mSingleLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_one);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // Later items are still recorded in mViews by super.addView but are not attached.
        // mSingleLayout must already have been set by inflateLayout.
        if (mViews.size() == 1)
            mSingleLayout.addView(itemView);
    }
}
