package gr.dorbeno.sfa.activities.sync.model

/**
 * Represents the current state of the sync dashboard
 * during the sync process.
 */
sealed class SyncState {
    /**
     * Default info with two empty strings, used by Loading since it declares no info of its own.
     * Every other state overrides it with its own SyncInfo, so reading info is valid in any state,
     * including before real values are known.
     */
    open val info = SyncInfo("", "")

    // Loading state
    object Loading : SyncState()

    // UPLOAD screen state
    data class UploadSelection(
        override val info: SyncInfo,
        val canStart: Boolean,
        val selections: List<SyncSelectionItem>,
    ) : SyncState()

    // DOWNLOAD screen state
    data class DownloadSelection(
        override val info: SyncInfo,
        val canStart: Boolean,
        val selections: List<SyncSelectionItem>,
    ) : SyncState()

    // Synchronizing state
    data class Sync(
        override val info: SyncInfo,
        val uploading: Boolean,
        val selections: List<SyncSelectionItem>,
        val progress: List<SyncProgress>,
    ) : SyncState()

    // Message screen state
    data class Message(
        override val info: SyncInfo,
        val message: String,
    ) : SyncState()

    // Report screen state
    data class SyncReport(
        override val info: SyncInfo,
        val duration: String,
        val report: List<SyncReportItem>,
    ) : SyncState()

    // Dash Error screen state
    data class DashError(
        override val info: SyncInfo,
        val message: String,
    ) : SyncState()
}
