/*
 * Shows one-button alert dialogs over a given activity: an about text built from the app name and
 * the installed versionName, and two fixed help texts. Each public method only picks the message,
 * and the shared helper builds the dialog. Its OK button has no listener, so tapping it only
 * dismisses.
 */
package com.help;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import ara.android.unlockscreenpro.R;

public class HelpDialogs {

    private static void show(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), null)
                .create().show();
    }

    public static void showAbout(Activity activity) {
        // If the package lookup fails, the version keeps this initial value and the dialog still
        // shows.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        show(activity, activity.getString(R.string.version, activity.getString(R.string.app_name), version));
    }

    public static void showVolumeKeyHelp(Activity activity) {
        show(activity, activity.getString(R.string.volume_key_help));
    }

    public static void showShakeHelp(Activity activity) {
        show(activity, activity.getString(R.string.shake_help));
    }
}
