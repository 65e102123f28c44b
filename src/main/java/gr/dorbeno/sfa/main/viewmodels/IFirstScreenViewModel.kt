/*
 * Contract between the first screen and its view model. The screen observes state exposed as
 * LiveData and calls the view model's commands for day navigation, appointments, widgets, constant
 * plans and drafts. The interface keeps no state of its own, and it sets no order for these calls.
 */
package gr.dorbeno.sfa.main.viewmodels

import androidx.lifecycle.LiveData
import gr.dorbeno.sfa.commands.appcommands.MainCommand
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.main.model.ConstantPlan
import gr.dorbeno.sfa.main.model.MainWidget
import gr.dorbeno.sfa.main.model.SideWidget
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataDescription
import java.util.Calendar

interface IFirstScreenViewModel {
    val useWeather: LiveData<Boolean>
    val mainWidgetTypeLive: LiveData<MainWidget?>
    val calendarDataDescription: CalendarDataDescription
    /**
     * Nullable, so a screen must handle having no main command.
     */
    val mainCommand: MainCommand?
    val activeWidgetsLive: LiveData<List<SideWidget>>

    /**
     * The value itself may be null, separate from LiveData not yet holding a value.
     */
    val calendarData: LiveData<Pair<Calendar, String>?>
    val constantPlans: LiveData<List<ConstantPlan>>
    val constantPlanDay: LiveData<Calendar>
    val hasDraft: LiveData<String>
    fun previousDay()
    fun nextDay()
    fun showDrafts()
    fun switchWidget(id: String)
    fun calendarDayChanged(newDate: Calendar)
    fun showAppointment(itemData: CursorRow)
    fun newAppointment(date: Calendar, hour: Int)
    fun moveAppointment(itemID: String, newDate: Calendar)
    fun selectConstantPlanDay()
    fun itemSelected(plan: ConstantPlan)
    fun clickWidget(widget: SideWidget.Widget)
}
