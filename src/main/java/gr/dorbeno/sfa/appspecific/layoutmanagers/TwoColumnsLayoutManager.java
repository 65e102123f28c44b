/*
 * Places the first dashboard item in the first column and the second item in the second column, by
 * order of addition.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class TwoColumnsLayoutManager extends DashboardLayoutManager {

    public TwoColumnsLayoutManager(Context context) {
        super(context);
    }

    private LinearLayout mFirstLayout;
    private LinearLayout mSecondLayout;

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_two_columns, parent, false);

        // Both columns are needed by addView, so the layout must be inflated before any item is
        // added.
        mFirstLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_first_column);
        mSecondLayout = (LinearLayout) root.findViewById(R.id.frag_dashboard_second_column);

        return root;
    }

    public void addView(DashboardItemView itemView) {
        super.addView(itemView);
        // The position comes from mViews.size() after super.addView. A third or later item gets no
        // column and is only kept in mViews.
        if (mViews.size() == 1)
            mFirstLayout.addView(itemView);
        else if (mViews.size() == 2)
            mSecondLayout.addView(itemView);
    }
}
