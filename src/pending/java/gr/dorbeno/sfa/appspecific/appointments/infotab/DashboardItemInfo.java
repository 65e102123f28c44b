/*
 * Pairs a dashboard item with the view built for it. The constructor is package-private, so only
 * code in this package creates pairs.
 */
package gr.dorbeno.sfa.appspecific.appointments.infotab;

import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;

public class DashboardItemInfo {

    public DashboardItem item;
    public DashboardItemView itemView;

    DashboardItemInfo(DashboardItem item, DashboardItemView itemView) {
        this.item = item;
        this.itemView = itemView;
    }
}
