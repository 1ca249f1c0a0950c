/*
 * Covers the two ways this program locks the screen without opening the settings screen: a
 * notification posted by the notification switch, and a launcher shortcut. Each test first acts
 * without device admin and expects a permission request with no lock. It then calls
 * Host.grantAdmin and repeats the action, expecting the screen to lock. The steps must run in this
 * order, because nothing in either test removes admin again.
 */
package com.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import ara.android.unlockscreenpro.R;

import com.Host;
import com.talvelor.PrefsStorage;
import com.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockNowTest {

    /**
     * Reads the manager from the application context, and Robolectric's shadow of it counts the
     * posted notifications.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationSwitchPostsAndRemovesTheLockNotification() {
        MainActivity activity = Host.launch();
        Switch notificationSwitch = activity.findViewById(R.id.notification_switch);
        // Without admin, the switch is expected to raise the permission dialog, return to off and
        // leave the preference false.
        notificationSwitch.setChecked(true);
        assertEquals(activity.getString(R.string.device_administrator_permission), Host.message(Host.dialog()));
        assertFalse(notificationSwitch.isChecked());
        assertFalse(PrefsStorage.getBoolean(activity, "pro_NOTIF_LOCK_ENABLE", false));
        assertEquals(0, shadowOf(notifications()).size());

        Host.grantAdmin();
        // The same action now succeeds, stores true and posts the notification.
        notificationSwitch.setChecked(true);
        assertTrue(PrefsStorage.getBoolean(activity, "pro_NOTIF_LOCK_ENABLE", false));
        // Takes the first posted notification, so this throws if nothing was posted.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // Tapping it locks the screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The started activity is expected to lock and finish at once.
        assertTrue(Host.start(LockNowActivity.class, tap).isFinishing());
        assertTrue(Host.locked());

        // Turning the switch off is expected to cancel the notification again.
        notificationSwitch.setChecked(false);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void shortcutIsCreatedAndLocksOrAsksForAdmin() {
        // With ACTION_CREATE_SHORTCUT the activity answers as a shortcut creator: RESULT_OK with a
        // name, an icon and a target intent, then it finishes.
        Activity creator = Host.start(LockNowActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        Intent result = shadowOf(creator).getResultIntent();
        assertEquals("Lock Now", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("ara.android.unlockscreenpro:mipmap/ic_launcher", icon.resourceName);
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LockNowActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(creator.isFinishing());

        // Without admin the shortcut does not lock. It starts the settings screen with
        // pro_REQUEST_FOR set to 2, and that intent is passed on to MainActivity to bring up the
        // permission dialog.
        Activity lockNow = Host.start(LockNowActivity.class, shortcut);
        assertFalse(Host.locked());
        Intent settings = shadowOf(lockNow).getNextStartedActivity();
        // Defaults to 0, so a missing extra fails the check.
        assertEquals(2, settings.getIntExtra("pro_REQUEST_FOR", 0));
        Host.start(MainActivity.class, settings);
        assertEquals(Host.app().getString(R.string.device_administrator_permission), Host.message(Host.dialog()));

        Host.grantAdmin();
        assertTrue(Host.start(LockNowActivity.class, shortcut).isFinishing());
        assertTrue(Host.locked());
    }
}
