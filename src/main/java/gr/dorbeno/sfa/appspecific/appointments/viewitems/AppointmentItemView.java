/*
 * Base for dashboard items used on the appointment screen, adding an AppointmentHandler and a
 * data-change listener to DashboardItemView. The fragment sets both fields on each
 * AppointmentItemView it initializes, before onInitializationFinished runs. Subclasses such as
 * InfoCardView call the listener after they change data, which makes the fragment reload and
 * refresh its items.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems;

import android.content.Context;
import android.util.AttributeSet;

import gr.dorbeno.sfa.appspecific.appointments.handlers.AppointmentHandler;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

public abstract class AppointmentItemView extends DashboardItemView {

    protected AppointmentHandler mHandler;
    /**
     * May be null when no listener was set, so callers check it before calling onDataChanged.
     */
    protected AppointmentHandler.DataNeedsUpdateListener mListener;

    public AppointmentItemView(Context context, DashboardItem item, DashboardCommand dashboardCommand, ArrayList<PassedParamForCommand> params) {
        super(context, item, dashboardCommand, params);
    }

    public AppointmentItemView(Context context, DashboardItem item, DashboardCommand dashboardCommand, AttributeSet attrs) {
        super(context, item, dashboardCommand, attrs);
    }

    public AppointmentItemView(Context context, DashboardItem item, DashboardCommand dashboardCommand, AttributeSet attrs, int defStyleAttr) {
        super(context, item, dashboardCommand, attrs, defStyleAttr);
    }

    public void setHandler(AppointmentHandler handler) {
        mHandler = handler;
    }

    public void setDataChangeListener(AppointmentHandler.DataNeedsUpdateListener listener) {
        mListener = listener;
    }
}
