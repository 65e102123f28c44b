/*
 * Builds notification PendingIntents that broadcast back to this receiver, and turns those
 * broadcasts into sync actions. retryIntent packs the id and the optional section id as extras,
 * while cancelIntent carries only its action. onReceive dispatches on the action to
 * SyncCommunications, then asks the system to close its dialogs.
 */
package gr.dorbeno.sfa.service.sync.download

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import gr.dorbeno.sfa.service.sync.SyncCommunications

class SyncDownloadNotificationReceiver: BroadcastReceiver() {

    companion object {
        private const val ID = "RETRY_ID"
        private const val SECTION_ID = "RETRY_SECTION_ID"
        private const val RETRY_REQUEST_CODE = 9292
        private const val CANCEL_REQUEST_CODE = 91910
        private const val ACTION_CANCEL = "ACTION_CANCEL"
        private const val ACTION_RETRY = "ACTION_RETRY"
        fun retryIntent(context: Context, id: String, sectionId: String?): PendingIntent {
            return Intent(context, SyncDownloadNotificationReceiver::class.java).run {
                action = ACTION_RETRY
                putExtra(ID, id)
                putExtra(SECTION_ID, sectionId)
                // FLAG_UPDATE_CURRENT replaces the extras of an existing retry PendingIntent with
                // the same request code, so the latest id and section id win.
                PendingIntent.getBroadcast(context, RETRY_REQUEST_CODE, this, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
        }
        fun cancelIntent(context: Context): PendingIntent {
            return Intent(context, SyncDownloadNotificationReceiver::class.java).run {
                action = ACTION_CANCEL
                PendingIntent.getBroadcast(context, CANCEL_REQUEST_CODE, this, PendingIntent.FLAG_IMMUTABLE)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action) {
            ACTION_CANCEL -> SyncCommunications.tryCancel()
            ACTION_RETRY -> {
                val sectionId = intent.getStringExtra(SECTION_ID)
                // A retry without an id returns here, which also skips the close-dialogs
                // broadcast.
                val id = intent.getStringExtra(ID) ?: return
                SyncCommunications.tryRetry(id, sectionId)
            }
        }
        // Close notification area
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }
}
