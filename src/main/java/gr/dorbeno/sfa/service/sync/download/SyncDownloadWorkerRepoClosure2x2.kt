package gr.dorbeno.sfa.service.sync.download

import gr.dorbeno.sfa.data.prefs.IPreferences

/**
 * Supplies the server read timeout to the timeout interceptor, read on every request.
 */
internal class SyncDownloadWorkerRepoClosure2x2(private val prefs: IPreferences) : () -> String {
    override fun invoke(): String = prefs.serverTimeout
}
