/*
 * Turns a context into the calendar screen's intent through CalendarActivity.getIntent, so the
 * intent is built only once a context is supplied.
 */
package gr.dorbeno.sfa.main.viewmodels

import android.content.Context
import android.content.Intent
import gr.dorbeno.sfa.activities.calendar.CalendarActivity
import java.util.UUID

internal class MainViewModelShowCalendarCmdClosure(private val companyId: UUID) : (Context) -> Intent {
    override fun invoke(context: Context): Intent {
        return CalendarActivity.getIntent(context)
    }
}
