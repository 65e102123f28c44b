/*
 * Sends in-process broadcasts through LocalBroadcastManager, so only receivers inside this app get
 * them. All three methods use the same action, NOTIFICATION_INDICATION_LOCAL_INTENT, and differ
 * only in their extras: a full message, no extras at all, or a Firebase instance id. A receiver
 * registered for the action must check which extras are present to tell the cases apart.
 */
package gr.dorbeno.sfa.utils.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationsIndicator {
    public static final String MESSAGE_TITLE = "MESSAGE_TITLE";
    public static final String MESSAGE_BODY = "MESSAGE_BODY";
    public static final String MESSAGE_PRIORITY = "MESSAGE_PRIORITY";
    public static final String MESSAGE_TIME_SENT = "MESSAGE_TIME_SENT";
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String FIREBASE_INSTANCE_ID = "FIREBASE_INSTANCE_ID";
    public static final String NOTIFICATION_INDICATION_LOCAL_INTENT = "NOTIFICATION_INDICATION_LOCAL_INTENT";

    /**
     * Each value travels as a String extra under its matching key constant, so receivers read it
     * with getStringExtra; messageID goes under MESSAGE_ID.
     */
    public static void setNotification(Context context, String id, String messageID,
                                       String title, String body, String priority, String sent) {
        Intent localIntent = new Intent(NOTIFICATION_INDICATION_LOCAL_INTENT);

        localIntent.putExtra(MESSAGE_TITLE, title);
        localIntent.putExtra(MESSAGE_BODY, body);
        localIntent.putExtra(MESSAGE_PRIORITY, priority);
        localIntent.putExtra(MESSAGE_TIME_SENT, sent);
        localIntent.putExtra(MESSAGE_ID, messageID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the action with no extras, acting as a bare refresh signal.
     */
    public static void refreshMainUI(Context context) {
        Intent localIntent = new Intent(NOTIFICATION_INDICATION_LOCAL_INTENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Carries only the instance id, under FIREBASE_INSTANCE_ID.
     */
    public static void sendFirebaseInstanceId(Context context, String firebase) {
        Intent localIntent = new Intent(NOTIFICATION_INDICATION_LOCAL_INTENT);
        localIntent.putExtra(FIREBASE_INSTANCE_ID, firebase);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}
