package gr.dorbeno.sfa.service.messaging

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
import gr.dorbeno.sfa.service.customization.update.UpdateCustomizationService
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.tryIgnored
import java.io.IOException
import java.util.Date
import java.util.UUID

/**
 * [FirebaseMessagingService] responsible for receiving firebase messages and showing them in the status bar
 * as notifications, if they have a message body
 *
 * Also passes the message contents to [LocalBroadcastManager] so any active activities can also be notified
 *
 * For API 26 and above it creates the separate notification channels
 * ([NotificationChannel]) specified in [createNotificationChannels]
 */
class MessagingService : FirebaseMessagingService() {
    private val prefs: IPreferences by lazy { AppPreferences(applicationContext) }
    private val broadcastManager: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(applicationContext) }
    private val notificationManager: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    companion object {
        /**
         * A static [String] value for the logs
         */
        private const val TAG = "MessagingService"

        /**
         * The id that determines if an already shown notification will be replaced
         */
        private const val NOTIFICATION_ID = 1138

        /**
         * A static [String] value that will be used as the message title when sending a [NEW_MESSAGE_ACTION] broadcast
         */
        const val TITLE = "MessagingService_title"

        /**
         * A static [String] value that will be used as the message body when sending a [NEW_MESSAGE_ACTION] broadcast
         */
        const val BODY = "MessagingService_body"

        /**
         * The request code id used when building the [PendingIntent] instances
         */
        private const val NOTIFICATIONS_PENDING_INTENT_ID = 3417

        /**
         * A static [String] value that will be used as the broadcast action
         */
        const val NEW_MESSAGE_ACTION = "MessagingService_new_message"

        /**
         * Builds the broadcast message [Intent] that will be sent
         */
        fun getMessageIntent(title: String, body: String?): Intent {
            // The body extra may be null, so receivers must read it as nullable.
            return Intent(NEW_MESSAGE_ACTION).putExtra(TITLE, title).putExtra(BODY, body)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    /**
     * Creates the notification channels for incoming notifications (if we are in API 26+)
     */
    private fun createNotificationChannels() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26; creating one again with the same id keeps the existing
        // channel and the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val nameCompanyWideNotification = getString(R.string.company_wide_notification_channel_name)
            val idCompanyWideNotification = getString(R.string.company_wide_notification_channel_id)
            var importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel id comes from a string resource, so renaming that resource creates a new
            // channel and leaves the old one behind.
            val mChannelCompanyWideNotification = NotificationChannel(idCompanyWideNotification, nameCompanyWideNotification, importance)
            mChannelCompanyWideNotification.enableLights(true)
            mChannelCompanyWideNotification.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val nameNormalNotification = getString(R.string.targeted_notification_notification_channel_name)
            val idNormalNotification = getString(R.string.targeted_notification_notification_channel_id)
            importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannelNormalNotification = NotificationChannel(idNormalNotification, nameNormalNotification, importance)
            mChannelNormalNotification.enableLights(true)
            mChannelNormalNotification.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val nameLegacyNotification = getString(R.string.general_notification_notification_channel_name)
            val idLegacyNotification = getString(R.string.general_notification_notification_channel_id)
            importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannelLegacyNotification = NotificationChannel(idLegacyNotification, nameLegacyNotification, importance)
            mChannelLegacyNotification.enableLights(true)
            mChannelLegacyNotification.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            mNotificationManager.createNotificationChannel(mChannelCompanyWideNotification)
            mNotificationManager.createNotificationChannel(mChannelNormalNotification)
            mNotificationManager.createNotificationChannel(mChannelLegacyNotification)
        }
    }

    /**
     * Called by the OS. Saves the new FCM key in the local preferences
     *
     * @param token - The new FCM token generated for this device
     */
    override fun onNewToken(token: String) {
        // FCM issues a new token when the old one is invalidated, so only the latest token is
        // kept.
        prefs.firebaseKey = token
    }

    /**
     * Called by the OS. Executes the required processing depending on the received message
     *
     * @param message - The [RemoteMessage] that was received by FCM
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Any exception while handling a push is swallowed here, so one bad payload never crashes
        // the service; a failure midway can leave the message saved but not shown or broadcast.
        tryIgnored {
            // The id is generated on the device for each delivery, so the same push delivered
            // twice is stored as two rows.
            val messageId = UUID.randomUUID().toString()
            val notification = message.notification
            // A sentTime of 0 gives the epoch rather than null, so the current-time fallback in
            // saveMessage does not apply to it.
            val timeSend = Date(message.sentTime)

            val title = message.notification?.title ?: ""
            val body: String = message.notification?.body ?: ""

            // The notification body is parsed as JSON into MessagingBody; plain text or malformed
            // JSON yields null, and such a message is then dropped without saving, showing or
            // broadcasting anything.
            val messageBody: MessagingBody? = try {
                moshi.adapter(MessagingBody::class.java).fromJson(body)
            } catch (e: Throwable) {
                null
            }

            if (messageBody != null) {
                when {
                    // a newer app version clears the stored credentials
                    messageBody.new_version != null && messageBody.version != null && messageBody.version > 1462 -> {
                        prefs.lastUser = ""
                        prefs.lastPassword = ""
                    }
                    messageBody.new_customizations != null -> {
                        prefs.hasCheckedCustomizations = false
                    }
                    messageBody.new_customization != null -> {
                        val customFileId = messageBody.file

                        // A customization file is fetched only in test mode and only when the
                        // payload also names a file; otherwise the push is ignored.
                        if (prefs.inTestMode && customFileId != null) {
                            UpdateCustomizationService.start(this.application, customFileId)
                        }
                    }
                    messageBody.message != null -> {
                        // Data-only pushes carry no notification, so a "message" payload is acted
                        // on only when FCM delivered a notification part as well.
                        if (notification != null) {
                            // Maps the FCM priority onto the three labels stored in the database
                            // and read back by sendNotification; anything that is not high or low
                            // counts as "medium".
                            val priority = when (notification.notificationPriority) {
                                NotificationCompat.PRIORITY_HIGH, NotificationCompat.PRIORITY_MAX -> {
                                    "high"
                                }
                                NotificationCompat.PRIORITY_LOW, NotificationCompat.PRIORITY_MIN -> {
                                    "low"
                                }
                                else -> {
                                    "medium"
                                }
                            }
                            // Every message posted here goes to the general channel; the other two
                            // channels are created but not used in this file.
                            val channelId: String = getString(R.string.general_notification_notification_channel_id)

                            // The row is saved before the notification is shown, so the message
                            // list already holds this message when the user taps the notification.
                            saveMessage(messageId = messageId, title = title, messageBody = messageBody.message, priority = priority, timeSent = timeSend)
                            sendNotification(title = title, body = messageBody.message, priority = priority, channelId = channelId, withContent = true)
                            sendBroadcast(title = title, body = messageBody.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves an incoming message to a table in the local sqlite database. Used to display a list of old push notifications through the app
     *
     * @param messageId - contains the custom generated message id
     * @param title - contains the messages title
     * @param messageBody - contains the message body
     * @param priority - contains the message priority
     * @param timeSent - contains the server side message timestamp
     */
    private fun saveMessage(messageId: String, title: String, messageBody: String, priority: String, timeSent: Date?) {
        tryIgnored {
            // Both the helper and the database are closed when the insert ends; a failed insert is
            // swallowed, so the notification is still shown.
            MainDBHelper(this).use { dbHelper ->
                dbHelper.readableDatabase.use { db ->
                    val timeStampFiltersDf = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss")

                    // The values are bound as parameters, so quotes or SQL text in the title or
                    // body are stored as they are.
                    db.execSQL(
                        "insert into IncomingMessages (IncomingMessageId,Title,Body,Priority,TimeSent) values (?,?,?,?,?)",
                        arrayOf<String>(
                            messageId,
                            title,
                            messageBody,
                            priority,
                            timeStampFiltersDf.format(timeSent ?: Date())
                        )
                    )
                }
            }
        }
    }

    /**
     * Responsible for showing the received notification message in the status bar
     *
     * @param title - contains the messages title
     * @param body - contains the message body
     * @param priority - contains the message priority
     * @param channelId - contains the message channel id
     * @param withContent - whether tapping the notification opens the messages list
     */
    @Suppress("SameParameterValue")
    private fun sendNotification(title: String, body: String, priority: String, channelId: String, withContent: Boolean) {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setSound(defaultSoundUri)

        if (withContent) {
            // Without a content intent, tapping the notification only dismisses it because of
            // setAutoCancel.
            notificationBuilder.setContentIntent(buildContentIntent(this))
        }

        when (priority) {
            "high" -> {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                // The small icon set on the builder above is replaced here depending on priority;
                // on API 26+ the channel importance, not this priority, decides how intrusive the
                // notification is.
                notificationBuilder.setSmallIcon(R.drawable.ic_exclamation)
            }
            "medium" -> {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)

            }
            else -> {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
            }
        }

        // A fixed id means each new message replaces the one already in the status bar, and only
        // the latest stays visible.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * Builds a pending intent for notifications for the main menu item "ΜΗΝΥΜΑΤΑ"
     *
     * @param context - contains the current context
     *
     * @returns - A [PendingIntent] for starting [ListScreen] with the messages list
     */
    private fun buildContentIntent(context: Context): PendingIntent? {
        try {
            // If the command is not a ListCommand, or reading it throws IOException, the
            // notification is shown without a tap action.
            CommandFactory.createCommand("anew/messages/list.vwd").let { command ->
                if (command is ListCommand) {
                    // The fixed request code together with FLAG_ONE_SHOT makes the intent usable
                    // once; FLAG_IMMUTABLE stops the system or other apps from changing it.
                    return PendingIntent.getActivity(
                        context,
                        NOTIFICATIONS_PENDING_INTENT_ID,
                        ListScreen.getIntent(context, command),
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Sends an intent through [broadcastManager] with incoming message data
     *
     * @param title - The message title
     * @param body - The message body that will be sent in the intent
     *
     */
    private fun sendBroadcast(title: String, body: String) {
        val intent: Intent = getMessageIntent(title = title, body = body)
        // Only receivers registered in this process get the broadcast; when no screen is listening
        // it is simply lost.
        broadcastManager.sendBroadcast(intent)
    }
}
