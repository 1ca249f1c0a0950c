/*
 * Keeps one ongoing notification in step with a stored flag. Each call reads the flag again and
 * either posts or withdraws the same notification, so callers can run it after any settings change
 * without tracking whether it is already shown.
 */
package com.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ara.android.unlockscreenpro.R;

import com.talvelor.PrefsStorage;
import com.widgets.LockNowActivity;

public class NotificationHelper {

    /**
     * The fixed id is shared by notify and cancel, so posting again replaces the existing
     * notification and cancel removes exactly that one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Shows the lock notification while pro_NOTIF_LOCK_ENABLE is set, and removes it otherwise.
     * Tapping it starts LockNowActivity, which locks the screen.
     */
    public static void updateNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (PrefsStorage.getBoolean(context, "pro_NOTIF_LOCK_ENABLE", false)) {
            // FLAG_UPDATE_CURRENT reuses a matching pending intent instead of creating a second
            // one on every call.
            PendingIntent lockIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, LockNowActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.lock_now))
                    .setContentText(context.getString(R.string.notification_text))
                    .setContentIntent(lockIntent)
                    .setOngoing(true);
            manager.notify(NOTIFICATION_ID, builder.build());
        } else {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
