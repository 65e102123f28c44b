package gr.dorbeno.sfa.screens.calendar.screen

import android.content.Context
import android.content.Intent
import gr.dorbeno.sfa.activities.calendar.CalendarActivity

/**
 * Entry point of the calendar for the older main screen: the calendar itself is [CalendarActivity],
 * which opens on today in week mode; the requested mode and company travel along as extras.
 */
object CalendarScreen {
    const val PARAM_MODE = "CalendarScreen_mode"
    const val PARAM_COMPANY_ID = "CalendarScreen_company_id"

    @JvmStatic
    fun getIntent(context: Context, mode: String, companyId: String?): Intent =
            CalendarActivity.getIntent(context)
                    .putExtra(PARAM_MODE, mode)
                    .putExtra(PARAM_COMPANY_ID, companyId)
}
