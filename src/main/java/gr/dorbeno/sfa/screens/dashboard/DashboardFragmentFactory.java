/*
 * Picks the fragment for a dashboard command: null when there is no command, otherwise an
 * appointment details fragment built from the command and passed parameters.
 */
package gr.dorbeno.sfa.screens.dashboard;

import gr.dorbeno.sfa.appspecific.appointments.infotab.AppointmentDetailsFragment;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

class DashboardFragmentFactory {

    public static DashboardFragment getFragment(DashboardCommand command, CursorRow contextRow, ArrayList<PassedParamForCommand> params) {
        if (command == null) return null;

        return AppointmentDetailsFragment.newInstance(command, params);
    }
}
