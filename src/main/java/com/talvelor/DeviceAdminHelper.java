/*
 * Wraps the device administrator component held in VApp. It checks whether the admin is active,
 * asks the user to activate it, deactivates it before showing the app's settings page, and locks
 * the screen through it. Each check reads the static devicePolicyManager and adminComponent fields
 * and treats either being null as not active, so lockScreen then returns false instead of locking.
 */
package com.talvelor;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import ara.android.unlockscreenpro.R;

import com.VApp;

public class DeviceAdminHelper {

    private static final String TAG = DeviceAdminHelper.class.getSimpleName();

    public static void enableAdmin(final Activity activity) {
        // Request code 1 is used for the activation result.
        enableAdminForResult(activity, 1);
    }

    public static void enableAdminForResult(final Activity activity, final int requestCode) {
        // If the admin is not active, a dialog that cannot be dismissed by back or outside taps
        // asks first. Yes launches the system activation screen for a result, and No just closes
        // the dialog.
        if (!isAdminActive()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(activity.getString(R.string.device_administrator_permission))
            .setCancelable(false).setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent enableIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    enableIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, VApp.adminComponent);
                    enableIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.need_permission));
                    activity.startActivityForResult(enableIntent, requestCode);
                }

            }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.create().show();
        } else {
            // When the admin is already active, the Settings screen for this admin component is
            // opened directly, and any failure to start it is ignored.
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminAdd"));
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, VApp.adminComponent);
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removing the admin first means an active device administrator does not block uninstalling
     * the app from the details page that opens next.
     */
    public static void openAppDetails(Context context) {
        if (VApp.devicePolicyManager != null && VApp.adminComponent != null && VApp.devicePolicyManager.isAdminActive(VApp.adminComponent)) {
            VApp.devicePolicyManager.removeActiveAdmin(VApp.adminComponent);
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    public static boolean isAdminActive() {
        return VApp.devicePolicyManager != null && VApp.adminComponent != null && VApp.devicePolicyManager.isAdminActive(VApp.adminComponent);
    }

    /**
     * Returns true only when lockNow was called, which requires both VApp fields to be set and the
     * admin to be active.
     */
    public static boolean lockScreen() {
        if (VApp.devicePolicyManager != null && VApp.adminComponent != null && VApp.devicePolicyManager.isAdminActive(VApp.adminComponent)) {
            VApp.devicePolicyManager.lockNow();
            return true;
        }

        return false;
    }
}
