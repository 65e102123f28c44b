package gr.dorbeno.sfa.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope

/**
 * Base for foreground services that publish typed state T to listeners and show a matching ongoing
 * notification.
 */
abstract class CoreService<T> : Service(), CoroutineScope {

    protected val notificationManager by lazy { NotificationManagerCompat.from(applicationContext) }

    /**
     * Work that needs to be performed when service starts.
     */
    abstract fun started()

    /**
     * Work to be performed when service is about to stop.
     */
    abstract fun finished()

    /**
     * Send a message to all registered receivers of this service
     *
     * @param state message
     */
    abstract fun sendState(state: T): Boolean

    /**
     * Build a status bar notification.
     * If content is null or blank, no text is displayed. If title is null or blank, no title is displayed.
     *
     * @param name Name of the notification channel
     * @param channel Id of the notification channel
     * @param icon Icon to display in the notification bar
     * @param intent [Intent] to launch on notification tap
     * @param title Title of notification
     * @param content Text to display
     * @param progress Progress percentage to display. -1 for indeterminate progress (animated), or null for no progress
     */
    protected fun buildNotification(
        name: String,
        channel: String,
        @DrawableRes icon: Int,
        intent: Intent,
        title: String? = null,
        content: String? = null,
        progress: Int? = null
    ): Notification {
        val ctx: Context = this
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT makes repeated builds replace the extras of the existing intent
        // instead of keeping stale ones.
        val pi: PendingIntent = PendingIntent.getActivity(ctx, 0, intent, FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT)

        //This must run once in order to create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channel) == null) {
            NotificationChannel(channel, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                notificationManager.createNotificationChannel(this)
            }
        }
        //Create the notification with said channel
        return NotificationCompat.Builder(ctx, channel)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(icon)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .setOngoing(true)
            .apply {
                if (!title.isNullOrBlank()) {
                    setContentTitle(title)
                }
                if (!content.isNullOrBlank()) {
                    setContentText(content)
                }
                // A negative progress means indeterminate; the max of 100 and the current value
                // are ignored then.
                if (progress != null && progress < 0) {
                    setProgress(100, 0, true)
                } else if (progress != null) {
                    // Values above 100 are clamped, so 150 shows as full; values between 0 and 100
                    // are shown as a percentage.
                    setProgress(100, progress.coerceAtMost(100), false)
                }
            }.build()
    }

}
