/*
 * Base for the dashboard layout managers. Each subclass inflates its own view tree and decides
 * which container each DashboardItemView goes into, while this class records every added item in
 * mViews in the order it arrives.
 */
package gr.dorbeno.sfa.appspecific.layoutmanagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

import java.util.ArrayList;

/**
 * Base class for all icon layout managers.
 * Implement whatever layout you want
 */


public abstract class DashboardLayoutManager {

    protected final Context mContext;
    protected ArrayList<DashboardItemView> mViews;

    public DashboardLayoutManager(Context context) {
        mContext = context;
    }

    public abstract View inflateLayout(LayoutInflater inflater, ViewGroup parent);


    /**
     * The list is created lazily on the first add, so mViews stays null until an item arrives.
     * Subclasses call this first and then read mViews.size() as the 1-based position of the item
     * just added.
     */
    public void addView(DashboardItemView itemView) {
        if (mViews == null) {
            mViews = new ArrayList<>();
        }
        mViews.add(itemView);

    }
}
