/*
 * Builds the Intent that opens the calendar screen by passing the given context to
 * CalendarActivity.getIntent.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import android.content.Context
import android.content.Intent
import gr.dorbeno.sfa.activities.calendar.CalendarActivity

internal object MainViewModelShowCalendarCmdClosure1x1 : (Context) -> Intent {
    override fun invoke(context: Context): Intent =
        CalendarActivity.getIntent(context)
}
