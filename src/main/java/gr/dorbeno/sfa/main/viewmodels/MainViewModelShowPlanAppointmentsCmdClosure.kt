/*
 * Holds the company id, recommended layout, average duration, intermediate time and snackbar
 * duration. When given a context, it passes them unchanged and in that order to
 * PlanAppointmentScreenNoRoutes.getIntent to build the screen's intent.
 */
package gr.dorbeno.sfa.main.viewmodels

import android.content.Context
import android.content.Intent
import gr.dorbeno.sfa.main.PlanAppointmentScreenNoRoutes
import java.util.UUID

internal class MainViewModelShowPlanAppointmentsCmdClosure(
    private val companyId: UUID,
    private val recommendedLayout: String,
    private val avgDuration: String,
    private val intermediateTime: String,
    private val snackbarDuration: Int
) : (Context) -> Intent {
    override fun invoke(context: Context): Intent {
        return PlanAppointmentScreenNoRoutes.getIntent(context, companyId, recommendedLayout, avgDuration, intermediateTime, snackbarDuration)
    }
}
