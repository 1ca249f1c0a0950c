/*
 * Checks MainActivity's device-admin flow. Launched with the admin-request extra, it either asks
 * the user and forwards to the system's add-admin screen or, with admin already active, goes
 * straight to the settings screen for the component. The main screen's admin button appears only
 * while admin is active, and pressing it revokes admin.
 */
package com.talvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import ara.android.unlockscreenpro.R;

import com.Host;
import com.VApp;
import com.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    @Test
    public void requestDialogAsksTheSystemOnYesAndCancelsOnNo() {
        // This is the same extra, with the value 2, that LockNowActivity sends when it cannot
        // lock.
        Intent askForAdmin = new Intent(Host.app(), MainActivity.class).putExtra("pro_REQUEST_FOR", 2);
        MainActivity activity = Host.start(MainActivity.class, askForAdmin);
        Dialog dialog = Host.dialog();
        assertEquals(activity.getString(R.string.device_administrator_permission), Host.message(dialog));
        Host.click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // The request also appears in the plain started-activity queue, so both reads must return
        // the same intent.
        assertEquals(request.intent, shadowOf(activity).getNextStartedActivity());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(VApp.adminComponent, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Pins the admin component to AdminReceiver by its full class name, so moving or renaming
        // that class fails here.
        assertEquals("com.services.AdminReceiver", VApp.adminComponent.getClassName());
        assertEquals(activity.getString(R.string.need_permission),
                request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        activity = Host.start(MainActivity.class, askForAdmin);
        dialog = Host.dialog();
        // Negative only dismisses: the dialog closes and no system screen is started.
        Host.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With admin active the system's screen for the component opens instead.
        Host.grantAdmin();
        Dialog before = Host.dialog();
        activity = Host.start(MainActivity.class, askForAdmin);
        // The latest dialog is unchanged, which shows that no new request dialog was created once
        // admin was active.
        assertEquals(before, Host.dialog());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.DeviceAdminAdd", settings.getComponent().getClassName());
        assertEquals(VApp.adminComponent, settings.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void adminButtonShowsOnlyWithAdminAndRemovesIt() {
        assertEquals(View.GONE, Host.launch().findViewById(R.id.device_admin_btn).getVisibility());

        Host.grantAdmin();
        MainActivity activity = Host.launch();
        View button = activity.findViewById(R.id.device_admin_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // One click both revokes admin and opens the system details screen for this package.
        assertFalse(DeviceAdminHelper.isAdminActive());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:ara.android.unlockscreenpro"), details.getData());
    }
}
