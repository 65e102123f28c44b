/*
 * Puts the calling service into the foreground with an ongoing sync notification whose tap opens
 * MainActivity in a new, cleared task. showNotification resolves the channel strings and the
 * pending intent, then picks a builder by API level. From Android O on, the channel is created
 * first if it is missing, because notifications there need one. Both branches post under
 * FOREGROUND_ID.
 */
package gr.dorbeno.sfa.service

import android.app.Notification
import android.app.Service
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import gr.dorbeno.sfa.R

/**
 * Both branches share this id, so a later call replaces the same notification.
 */
private const val FOREGROUND_ID = 620

fun Service.showNotification() {
    val channelName = getString(R.string.notification_channel_name)
    val channelId = getString(R.string.notification_channel_id)

    val pendingIntent =
        PendingIntent.getActivity(this, 0, SyncServiceImpl.getLaunchIntent(this), 0)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        showNewNotification(pendingIntent, channelName, channelId)
    else
        showOldNotification(pendingIntent, channelId)
}

private fun Service.showOldNotification(intent: PendingIntent, channelId: String) {
    val notification = NotificationCompat.Builder(this, channelId)
        .setContentTitle(getString(R.string.notification_sfa_sync))
        .setContentText(getString(R.string.notification_downloading))
        .setSmallIcon(R.drawable.ic_sync)
        .setContentIntent(intent)
        .setOngoing(true)
        .build()

    startForeground(FOREGROUND_ID, notification)
}

@RequiresApi(Build.VERSION_CODES.O)
private fun Service.showNewNotification(
    intent: PendingIntent,
    channelName: String,
    channelId: String
) {

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only once; later calls reuse the existing channel and its settings.
    if (notificationManager.getNotificationChannel(channelId) == null) {
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        // Private visibility shows the notification on a secure lock screen with its contents
        // hidden.
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationManager.createNotificationChannel(channel)
    }

    val notification = NotificationCompat.Builder(this, channelId)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentTitle(getString(R.string.notification_sfa_sync))
        .setContentText(getString(R.string.notification_downloading))
        .setSmallIcon(R.drawable.ic_sync)
        .setContentIntent(intent)
        .setOngoing(true)
        .build()

    startForeground(FOREGROUND_ID, notification)
}
