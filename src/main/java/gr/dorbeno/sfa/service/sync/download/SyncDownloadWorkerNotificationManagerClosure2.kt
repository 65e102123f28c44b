package gr.dorbeno.sfa.service.sync.download

import android.app.NotificationManager
import android.content.Context

/**
 * Looks up the system notification manager on first use.
 */
internal class SyncDownloadWorkerNotificationManagerClosure2(private val context: Context) : () -> NotificationManager {
    override fun invoke(): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
