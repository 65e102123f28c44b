/*
 * Lays out dashboard items in one main container plus a container for the rest, routing each item
 * by the location value on its model rather than by the order it arrives in.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class ListAndOneLayoutManager extends DashboardLayoutManager {

    public ListAndOneLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mMainLayout;
    private LinearLayout mRestLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_list_and_one, parent, false);

        // Both containers are cached here for addView, so addView must not be called before
        // inflateLayout.
        mMainLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_mainitem);
        mRestLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_restitems);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // Any item whose location is exactly "1" goes to the main container, so several items can
        // land there. Every other value, including null, goes to the rest container.
        if ("1".equals(itemView.mItem.dashboardLocation))
            mMainLayout.addView(itemView);
        else
            mRestLayout.addView(itemView);
    }
}
