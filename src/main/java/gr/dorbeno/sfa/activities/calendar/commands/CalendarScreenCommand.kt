/*
 * Sealed set of four singleton commands, one for each calendar display mode: agenda, month, week
 * and day.
 */
package gr.dorbeno.sfa.activities.calendar.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

sealed class CalendarScreenCommand : ScreenCommand() {
    object ShowAgenda : CalendarScreenCommand()
    object ShowMonth : CalendarScreenCommand()
    object ShowWeek : CalendarScreenCommand()
    object ShowDay : CalendarScreenCommand()
}
