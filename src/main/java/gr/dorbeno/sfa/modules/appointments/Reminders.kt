/*
 * Schedules appointment reminders as exact alarms and turns each delivered alarm into a system
 * notification. schedule packs a parcelable Notification into a broadcast Intent aimed at this
 * receiver and hands it to AlarmManager under the notification's request code. When the alarm
 * fires, onReceive unpacks it and posts it on the appointment channel. On Android O and later,
 * createChannels has to run before any reminder is posted, so that the channel exists. cancel
 * rebuilds a matching PendingIntent from the same request code to stop a pending reminder.
 */
package gr.dorbeno.sfa.modules.appointments

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import gr.dorbeno.sfa.R
import java.util.Date

class Reminders : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = context.getString(R.string.appointment_notification_channel_id)
        // If the extra is missing or cannot be read, nothing is posted.
        intent.getParcelableExtra<Notification>(NOTIFICATION)?.let {
            val notification = NotificationCompat.Builder(context, id)
                .setSmallIcon(R.drawable.ic_calendar)
                .setContentTitle(it.title)
                .setContentText(it.message)
                .build()

            with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
                // The request code also serves as the notification id, so a reminder with the same
                // code replaces one that is still shown.
                notify(it.requestCode, notification)
            }
        }
    }

    data class Notification(
        val title: String,
        val message: String,
        val time: Date,
        val requestCode: Int
    ) : Parcelable {
        /**
         * Reads the fields in the order writeToParcel writes them; the time travels as epoch
         * milliseconds.
         */
        constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, Date(parcel.readLong()), parcel.readInt())

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(message)
            dest.writeLong(time.time)
            dest.writeInt(requestCode)
        }

        override fun describeContents() = 0

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
         * requires.
         */
        companion object CREATOR : Parcelable.Creator<Notification> {
            override fun createFromParcel(parcel: Parcel) = Notification(parcel)

            override fun newArray(size: Int): Array<Notification?> = arrayOfNulls(size)
        }
    }

    companion object {

        private const val NOTIFICATION = "NOTIFICATION"

        fun createChannels(ctx: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = ctx.getString(R.string.appointment_notification_channel_name)
                val channelId = ctx.getString(R.string.appointment_notification_channel_id)

                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Creates the channel only when it does not exist yet, so repeated calls are
                // harmless.
                if (nm.getNotificationChannel(channelId) == null) {
                    val notificationChannel =
                        NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                    nm.createNotificationChannel(notificationChannel)
                }
            }
        }

        fun schedule(app: Application, notification: Notification) {
            val alarmManager =
                app.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(app.applicationContext, Reminders::class.java)
                .putExtra(NOTIFICATION, notification)

            // The request code keeps each reminder's PendingIntent distinct. FLAG_UPDATE_CURRENT
            // swaps in the new extras when one with that code already exists, so scheduling code 7
            // twice replaces the earlier alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                app.applicationContext,
                notification.requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // RTC_WAKEUP reads time as wall-clock epoch milliseconds and wakes the device, even in
            // idle mode.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                notification.time.time,
                pendingIntent
            )
        }

        fun cancel(app: Application, requestCode: Int) {
            // PendingIntent matching ignores extras, so an extra-less Intent with the same target
            // and request code finds the one made by schedule.
            val pendingIntent = PendingIntent.getBroadcast(
                app,
                requestCode,
                Intent(app.applicationContext, Reminders::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            pendingIntent.cancel()
        }
    }
}
