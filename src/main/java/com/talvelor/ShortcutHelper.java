/*
 * Answers a shortcut-creation request with an OK result intent. The shortcut is named "Lock Now",
 * uses the launcher icon, and opens LockNowActivity in a new task. The caller receives it only
 * once the activity finishes.
 */
package com.talvelor;

import android.app.Activity;
import android.content.Intent;

import ara.android.unlockscreenpro.R;

import com.widgets.LockNowActivity;

public class ShortcutHelper {

    private static final String TAG = ShortcutHelper.class.getSimpleName();

    public static void createShortcut(Activity activity) {
        Intent resultIntent = new Intent();
        Intent shortcutIntent = new Intent(activity, LockNowActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Lock Now");
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, R.mipmap.ic_launcher));
        activity.setResult(Activity.RESULT_OK, resultIntent);
    }
}
