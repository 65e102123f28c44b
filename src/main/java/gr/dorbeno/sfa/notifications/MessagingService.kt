/*
 * Handles Firebase Cloud Messaging events for the app. A new token is written to preferences. An
 * incoming push takes its title, body and priority from the data payload, or else from the
 * notification payload. It is then saved to the local IncomingMessages table, shown as a system
 * notification and sent as an in-app local broadcast. Notification channels are registered in
 * onCreate so they exist before any push is posted to them.
 */
package gr.dorbeno.sfa.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.ListCommand
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.UUID

class MessagingService : FirebaseMessagingService() {

    /**
     * Lazy because a Service's applicationContext is not available until the service has been
     * attached, which happens after its properties are initialised.
     */
    private val prefs: IPreferences by lazy { AppPreferences(applicationContext) }
    private val broadcastManager by lazy { LocalBroadcastManager.getInstance(applicationContext) }
    private val notificationManager: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    companion object {
        /**
         * Action and extra keys that local receivers use to read the broadcast from sendBroadcast;
         * the BODY extra may be null.
         */
        const val NEW_MESSAGE_ACTION = "MessagingService_new_message"
        const val TITLE = "MessagingService_title"
        const val BODY = "MessagingService_body"

        private const val TAG = "MessagingService"
        /**
         * A single fixed id, so each new notification replaces the one shown before it.
         */
        private const val NOTIFICATION_ID = 1138
        /**
         * Request code for the tap PendingIntent; with FLAG_ONE_SHOT the intent can be used only
         * once.
         */
        private const val NOTIFICATIONS_PENDING_INTENT_ID = 3417
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val companyWideChannel = NotificationChannel(
                    getString(R.string.company_wide_notification_channel_id),
                    getString(R.string.company_wide_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            companyWideChannel.enableLights(true)
            companyWideChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val targetedPushChannel = NotificationChannel(
                    getString(R.string.targeted_notification_notification_channel_id),
                    getString(R.string.targeted_notification_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            targetedPushChannel.enableLights(true)
            targetedPushChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val generalNotificationChannel = NotificationChannel(
                    getString(R.string.general_notification_notification_channel_id),
                    getString(R.string.general_notification_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            generalNotificationChannel.enableLights(true)
            generalNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            // Re-creating a channel that already exists does not reset the importance or lights
            // the user may have changed, so running this on every onCreate is harmless.
            notificationManager.createNotificationChannel(companyWideChannel)
            notificationManager.createNotificationChannel(targetedPushChannel)
            notificationManager.createNotificationChannel(generalNotificationChannel)
        }
    }

    override fun onNewToken(token: String) {
        // Stores the token and raises the changed flag; nothing is sent to a server from here.
        prefs.firebaseKeyChanged = true
        prefs.firebaseKey = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            with(message) {
                val notification = this.notification
                // A fresh random id for each delivery, so the same push received twice is saved as
                // two rows.
                val messageId = UUID.randomUUID().toString()

                val sentTime = Date(this.sentTime)
                val data: Map<String, String>
                val notificationTitle: String
                val notificationBody: String?
                val notificationPriority: String
                var channel: String
                val isMessage: Boolean
                // If the data payload is not empty it is used even when a notification payload is
                // also present. A missing title ends handling, so nothing is saved, shown or
                // broadcast.
                if (this.data.isNotEmpty()) {
                    data = this.data.toMap()
                    notificationTitle = data["title"] ?: return
                    notificationBody = data["body"]
                    // Lowercased with a fixed locale, so "HIGH" becomes "high". A missing value
                    // becomes "low". Any value other than "high" or "medium" later gets low
                    // priority.
                    notificationPriority = data["priority"]?.toLowerCase(Locale.ENGLISH)
                            ?: "low"
                    // Matches "new message" in any case, for example "New Message".
                    isMessage = notificationTitle.equals("new message", true)
                    // A sender string containing "tin" goes to the company-wide channel. Every
                    // other sender, including a null one, goes to the targeted channel.
                    channel = if (from?.contains("tin") == true) {
                        getString(R.string.company_wide_notification_channel_id)
                    } else {
                        getString(R.string.targeted_notification_notification_channel_id)
                    }
                } else if (notification != null) {

                    notificationTitle = notification.title ?: return
                    notificationBody = notification.body
                    // Maps the compat priority constants onto the same three strings the data path
                    // uses; an unknown value counts as "medium".
                    notificationPriority = when (notification.notificationPriority) {
                        NotificationCompat.PRIORITY_HIGH,
                        NotificationCompat.PRIORITY_MAX -> "high"
                        NotificationCompat.PRIORITY_DEFAULT -> "medium"
                        NotificationCompat.PRIORITY_LOW,
                        NotificationCompat.PRIORITY_MIN -> "low"
                        else -> "medium"
                    }
                    isMessage = false
                    channel = getString(R.string.general_notification_notification_channel_id)
                } else return


                // A "new message" push without a body is not stored. Every other push is stored,
                // even if its body is null.
                if (isMessage.not() || notificationBody != null) {
                    saveMessage(
                            messageID = messageId,
                            title = notificationTitle,
                            messageBody = notificationBody,
                            priority = notificationPriority,
                            timeSent = sentTime)
                }
                if (notificationBody != null) {
                    // For "new message" pushes a localized title is shown instead of the one that
                    // was sent. The stored and broadcast title stays the original.
                    val shownTitle = if (isMessage) getString(R.string.new_message) else notificationTitle

                    sendNotification(
                            shownTitle,
                            notificationBody,
                            notificationPriority,
                            channel,
                            isMessage)
                }
                // Runs for every push that passed the title check, including those with no body,
                // which were not notified.
                sendBroadcast(notificationTitle, notificationBody)
            }
        } catch (e: Throwable) {
        }
    }

    private fun saveMessage(messageID: String,
                            title: String,
                            messageBody: String?,
                            priority: String,
                            timeSent: Date?) {
        tryIgnored {
            // use closes both the database and the helper after the insert.
            MainDBHelper(this).use {
                it.readableDatabase.use {
                    // Values are bound as arguments, and Body may be null. The timestamp is
                    // formatted as "yyyy/MM/dd HH:mm:ss"; when it is null the current time is
                    // used, although onMessageReceived always passes a value.
                    it.execSQL("insert into IncomingMessages (IncomingMessageId,Title,Body,Priority,TimeSent) values (?,?,?,?,?)", arrayOf(
                            messageID,
                            title,
                            messageBody,
                            priority,
                            DateFormatCacher
                                    .getFastDateFormat("yyyy/MM/dd HH:mm:ss")
                                    .format(timeSent ?: Date())))
                }
            }
        }
    }

    private fun sendNotification(title: String,
                                 body: String,
                                 priority: String,
                                 channel: String,
                                 isMessage: Boolean) {

        // On Android O and later the channel's settings decide sound and importance, and the sound
        // and priority set on this builder are ignored.
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSound(defaultSoundUri)
                .apply {
                    // Only "new message" pushes open a screen when tapped. If buildContentIntent
                    // returns null, no tap action is set.
                    if (isMessage) setContentIntent(buildContentIntent(this@MessagingService))
                    // "high" also switches the small icon to the exclamation drawable; "medium"
                    // and the fallback branch keep the launcher icon.
                    when (priority) {
                        "high" -> {
                            setPriority(Notification.PRIORITY_HIGH)
                            setSmallIcon(R.drawable.ic_exclamation)
                        }
                        "medium" -> {
                            setPriority(Notification.PRIORITY_DEFAULT)
                            setSmallIcon(R.mipmap.ic_launcher)
                        }
                        else -> {
                            setPriority(Notification.PRIORITY_LOW)
                            setSmallIcon(R.mipmap.ic_launcher)
                        }
                    }

                }.apply {
                    // Posts under the shared NOTIFICATION_ID, replacing whatever notification this
                    // service showed before.
                    notificationManager.notify(NOTIFICATION_ID, build())
                }
    }

    /**
     * Builds the command for the messages list and wraps the ListScreen intent in a PendingIntent.
     * It returns null when the factory gives any other command type or throws IOException. Other
     * exceptions reach the catch in onMessageReceived.
     */
    private fun buildContentIntent(context: Context): PendingIntent? {
        try {
            val command = CommandFactory.createCommand("anew/messages/list.vwd")
            if (command is ListCommand) {
                return PendingIntent.getActivity(
                        context,
                        NOTIFICATIONS_PENDING_INTENT_ID,
                        ListScreen.getIntent(context, command),
                        PendingIntent.FLAG_ONE_SHOT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun sendBroadcast(title: String, body: String?) {
        // The broadcast is local to this process, so only receivers registered with
        // LocalBroadcastManager for NEW_MESSAGE_ACTION get it.
        val broadcast = Intent(NEW_MESSAGE_ACTION)
                .putExtra(TITLE, title)
                .putExtra(BODY, body)
        broadcastManager.sendBroadcast(broadcast)
    }
}
