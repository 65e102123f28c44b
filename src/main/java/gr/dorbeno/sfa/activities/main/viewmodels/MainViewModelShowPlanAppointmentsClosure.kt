/*
 * Acts as a suspend function value that checks the appointments licence and then either warns that
 * no company is selected or posts a command to open the planning screen for the repo's company and
 * map settings.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import android.content.Context
import gr.dorbeno.sfa.main.PlanAppointmentScreenNoRoutes
import gr.dorbeno.sfa.screens.base.ScreenCommand
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the appointment planning screen for the selected company, if the licence allows it.
 */
internal class MainViewModelShowPlanAppointmentsClosure(
    private val viewModel: MainViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!viewModel.checkLicence("anew/appoints/")) return
        // The id and map settings are copied into locals here, so the screen intent uses the
        // values current at invoke time, while snackBarDuration is read only when the lambda runs.
        val id = viewModel.repo.companyId
        val mapRecommendedLayout = viewModel.repo.mapRecommendedLayout
        val mapAvgDuration = viewModel.repo.mapAvgDuration
        val mapIntermediateTime = viewModel.repo.mapIntermediateTime
        if (id == null) {
            viewModel.showMessage("Πρέπει να επιλέξετε μια εταιρεία")
        } else {
            // The lambda receives a Context, so whoever handles the command builds the actual
            // intent.
            val intent: ScreenCommand.StartIntent =
                ScreenCommand.StartIntent(false) { context: Context ->
                    PlanAppointmentScreenNoRoutes.getIntent(
                        context,
                        id,
                        mapRecommendedLayout,
                        mapAvgDuration,
                        mapIntermediateTime,
                        viewModel.snackBarDuration
                    )
                }
            viewModel.command.postValue(intent)
        }
    }
}
