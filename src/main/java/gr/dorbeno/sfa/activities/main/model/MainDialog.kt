package gr.dorbeno.sfa.activities.main.model

/**
 * Each subtype carries a fixed numeric id for its dialog kind. The ids must stay distinct, because
 * two kinds sharing one would be indistinguishable wherever a dialog is looked up by id. Data
 * subtypes with different contents still share their kind's id.
 */
sealed class MainDialog(val id: Int) {
    /**
     * Shown when a schema problem needs the user's attention; it carries no data, so one shared
     * instance serves.
     */
    object SchemaWarning : MainDialog(20203)

    /** Show a summary of the synchronization. */
    data class SyncSummary(val summary: String, val fromFinished: Boolean) : MainDialog(1202)

    /** Let the user choose a company. */
    data class CompanyChoose(val data: CompanyChooseData) : MainDialog(333)

    /** Are you sure you want to end the synchronization? */
    object SyncCancelWarning : MainDialog(103)

    /** All exvans are not sent warning dialog. */
    data class ExVanUnsent(val documents: Int) : MainDialog(1021)

    /** Are you sure you want to stop the current exvan upload? */
    data class ExVanStop(val documents: Int) : MainDialog(1022)

    /** An exvan will be stopped message. */
    object ExVanStopMessage : MainDialog(1023)

    /** Select a day for the given widget. */
    data class DaySelection(val year: Int, val month: Int, val day: Int, val widget: MainWidget)
        : MainDialog(9220)

    /** Option dialog on whether to continue synchronization. */
    object SyncStartWarning : MainDialog(2393)

    /** Shows the download images progress to user. */
    data class ImageDownload(val title: String, val progress: Int) : MainDialog(3202)

    /** Display the synchronization dashboard to the user. */
    data class SyncDashboard(val data: SyncDashboardData) : MainDialog(4412)
}
