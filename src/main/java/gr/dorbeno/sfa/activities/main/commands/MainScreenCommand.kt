/*
 * Declares the main screen's command values, each an object or data class extending ScreenCommand
 * that carries the arguments its handler needs.
 */
package gr.dorbeno.sfa.activities.main.commands

import gr.dorbeno.sfa.activities.main.model.CalendarActivityType
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardViewDefinition

@Suppress("unused")
sealed class MainScreenCommand : ScreenCommand(){
    /**
     * Back holds no data and is a single instance, so every use is equal.
     */
    object Back: ScreenCommand()
    /**
     * Data classes compare by their fields, so two ShowWorkShiftDialog(true) values are equal.
     */
    data class ShowWorkShiftDialog(val start: Boolean): ScreenCommand()
    data class ShowEvents(val def: CustomDashboardViewDefinition, val executeAction: String, val action: ContextAction, val cursorRow: CursorRow): ScreenCommand()
    data class StartRecording(val language: String): ScreenCommand()
    data class SelectActivityType(val activityTypes: List<CalendarActivityType>, val minuteOfDay: Int): ScreenCommand()
    /**
     * allowCancel defaults to true, so ShowWaiting() is cancellable unless false is passed.
     */
    data class ShowWaiting(val allowCancel: Boolean = true): ScreenCommand()
    data class StartSync(val upload:Boolean): ScreenCommand()
    object DismissWaiting: ScreenCommand()
}
