/*
 * Download commands: retry a section with an optional entity, cancel, or request progress.
 */
package gr.dorbeno.sfa.service.sync.download

sealed class DownloadCommand {
    data class Retry(val sectionId: String, val entityId: String?): DownloadCommand()
    object Cancel: DownloadCommand()
    object RequestProgress: DownloadCommand()
}
