/*
 * Service extension that moves the sync service into the foreground with an ongoing notification
 * that opens MainActivity when tapped. showNotification builds the PendingIntent once and then
 * takes the channel path on API 26 and above, or the legacy path below it. Both paths call
 * startForeground with the same fixed id, so repeated calls replace one notification instead of
 * stacking new ones.
 */
package gr.dorbeno.sfa.service.sync_old

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Shared by both paths so each startForeground call updates the same notification.
 */
private const val FOREGROUND_ID = 620

fun Service.showNotification() {
    val channelName = getString(R.string.sync_channel_name)
    val channelId = getString(R.string.sync_channel_id)

    val pendingIntent: PendingIntent =
            SyncServiceImpl.getLaunchIntent(this).let { notificationIntent ->
                PendingIntent.getActivity(
                        this,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) showNewNotification(
            pendingIntent,
            channelName,
            channelId
    )
    else showOldNotification(pendingIntent, channelId)
}

@RequiresApi(Build.VERSION_CODES.O)
private fun Service.showNewNotification(
        pendingIntent: PendingIntent,
        channelName: String,
        channelId: String
) {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // The channel is created only when missing; VISIBILITY_PRIVATE hides the notification's
    // content on a secure lock screen.
    if (notificationManager.getNotificationChannel(channelId) == null) {
        notificationManager.createNotificationChannel(
                NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                ).apply { lockscreenVisibility = Notification.VISIBILITY_PRIVATE })
    }

    // On API 26 and above, PRIORITY_HIGH has no effect, because importance comes from the
    // channel's IMPORTANCE_DEFAULT.
    @Suppress("DEPRECATION") val notification = NotificationCompat.Builder(this, channelId)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setContentTitle(Localization.translate("Galaxy Mobile SFA συγχρονισμός"))
        .setContentText(Localization.translate("Λήψη δεδομένων..."))
        .setSmallIcon(R.drawable.ic_sync)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .build()

    startForeground(FOREGROUND_ID, notification)
}

@Suppress("deprecation")
private fun Service.showOldNotification(pendingIntent: PendingIntent, channelId: String) {
    // Below API 26, NotificationCompat ignores the channel id, and the default priority applies.
    val notification: Notification = NotificationCompat.Builder(this, channelId)
        .setContentTitle(Localization.translate("Galaxy Mobile SFA συγχρονισμός"))
        .setContentText(Localization.translate("Λήψη δεδομένων..."))
        .setSmallIcon(R.drawable.ic_sync)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .build()
    startForeground(FOREGROUND_ID, notification)
}
