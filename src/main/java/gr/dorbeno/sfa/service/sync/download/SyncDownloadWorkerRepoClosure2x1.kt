package gr.dorbeno.sfa.service.sync.download

import gr.dorbeno.sfa.data.prefs.IPreferences

/**
 * Supplies the server url to the host interceptor; it is read on every request, so a changed
 * setting applies without rebuilding the client.
 */
internal class SyncDownloadWorkerRepoClosure2x1(private val prefs: IPreferences) : () -> String {
    override fun invoke(): String = prefs.serverUrl
}
