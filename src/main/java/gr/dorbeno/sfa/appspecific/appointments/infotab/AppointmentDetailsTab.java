/*
 * Tab for appointment details whose createFragment returns null for any row.
 */
package gr.dorbeno.sfa.appspecific.appointments.infotab;

import androidx.fragment.app.Fragment;

import gr.dorbeno.sfa.appspecific.global.SpecificEntityTab;
import gr.dorbeno.sfa.db.cursor.CursorRow;

public class AppointmentDetailsTab extends SpecificEntityTab {
    @Override
    public Fragment createFragment(CursorRow data) {
        return null;
    }
}
