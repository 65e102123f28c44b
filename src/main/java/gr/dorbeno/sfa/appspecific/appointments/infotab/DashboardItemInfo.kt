/*
 * Pairs a dashboard item definition with the view the factory created for it.
 */
package gr.dorbeno.sfa.appspecific.appointments.infotab

import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView

data class DashboardItemInfo(@JvmField var item: DashboardItem, @JvmField val itemView: DashboardItemView)
