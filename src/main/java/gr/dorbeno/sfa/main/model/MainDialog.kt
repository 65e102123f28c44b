/*
 * Lists the dialogs the main screen can show, each with its own fixed integer id. Singleton
 * objects carry no data, while the classes carry what their dialog shows, such as sync summary
 * text or image-download progress.
 */
package gr.dorbeno.sfa.main.model

sealed class MainDialog(val id: Int) {
    object SchemaWarning : MainDialog(20203)

    class CompanyChoose(val data: CompanyChooseData) : MainDialog(333)
    class PlanDaySelection(val year: Int, val month: Int, val day: Int) : MainDialog(9220)

    class SyncDashboard(val data: SyncDashboardData) : MainDialog(4412)
    class SyncSummary(val summary: String, val fromFinished: Boolean) : MainDialog(1202)
    object SyncStartWarning : MainDialog(2393)
    object SyncCancelWarning : MainDialog(103)

    class ExVanStop(val documents: Int) : MainDialog(1022)
    class ExVanStopMessage : MainDialog(1023)

    class ImageDownload(val title: String, val progress: Int) : MainDialog(3202)
}
