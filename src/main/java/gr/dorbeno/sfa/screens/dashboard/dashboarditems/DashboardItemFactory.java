/*
 * Maps a DashboardItem's type string, compared case-insensitively, to the DashboardItemView
 * subclass that renders it. Each view receives the same context, item, command and parameters.
 * Null is returned for a null item, a blank type, an unrecognized type, or a merchandising plan
 * whose @allowMerch binding is not exactly "1", so callers must handle null.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems;

import android.content.Context;

import androidx.fragment.app.Fragment;

import gr.dorbeno.sfa.appspecific.appointments.viewitems.DashboardListItem;
import gr.dorbeno.sfa.appspecific.appointments.viewitems.WeatherInfoView;
import gr.dorbeno.sfa.appspecific.appointments.viewitems.merch.MerchandisingPlanView;
import gr.dorbeno.sfa.appspecific.appointments.viewitems.promos.PromoPlanView;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.DetailsDashboardView;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.GenericActionDashboardView;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;

import java.util.ArrayList;

public class DashboardItemFactory {

    public static DashboardItemView getItem(Context context, DashboardItem data, DashboardCommand command, ArrayList<PassedParamForCommand> params, Fragment parent) {
        // Checked first so the equalsIgnoreCase calls below never run on a null type.
        if (data == null || StringExtKt.isNullOrBlank(data.type)) {
            return null;
        }
        String type = data.type;
        DashboardItemView view = null;

        if (type.equalsIgnoreCase("details")) {
            view = new DetailsDashboardView(context, data, command, params);
        } else if (type.equalsIgnoreCase("merchandising_plan")) {
            // Putting the constant first keeps a null resolution from throwing. Any value but "1",
            // such as "0" or "true", leaves view null and the item is dropped.
            if ("1".equals(DataBindingResolver.resolve("@allowMerch"))) {
                view = new MerchandisingPlanView(context, data, command, params);
            }
        } else if (type.equalsIgnoreCase("promo_plan")) {
            view = new PromoPlanView(context, data, command, params);
        } else if (type.equalsIgnoreCase("weather_info")) {
            view = new WeatherInfoView(context, data, command, params);
        } else if (type.equalsIgnoreCase("genericAction")) {
            view = new GenericActionDashboardView(context, data, command, params);
        } else if (type.equalsIgnoreCase("view")) {
            view = new CustomDashboardView(context, data, command, params);
        } else if (type.equalsIgnoreCase("list")) {
            view = new DashboardListItem(context, data, command, params);
            // Only the list view gets the parent fragment from this method, and it is stored even
            // when null.
            view.setParentFragment(parent);
        }

        return view;
    }
}
