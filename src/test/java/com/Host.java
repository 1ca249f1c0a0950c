/*
 * Static helpers that let the Robolectric tests act as the device. They start activities through
 * the full lifecycle, grant device admin through the shadow policy manager, read the keyguard
 * state and drive the most recent dialog. All of this acts on Robolectric's per-test environment,
 * so a helper sees only what the current test set up.
 */
package com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part in tests: the launcher, the user granting admin, the screen's lock state. */
public class Host {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER intent. */
    public static MainActivity launch() {
        // Without a media info provider the shadow player rejects unknown data sources, so any
        // sound the activity prepares would fail to open.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(MainActivity.class, intent);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate and resume, then makes the window visible, so views
        // are laid out before the caller inspects them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void grantAdmin() {
        // Only the shadow's set of active admins changes; no request dialog and no receiver
        // callback runs.
        shadowOf(VApp.devicePolicyManager).setActiveAdmin(VApp.adminComponent);
    }

    public static boolean locked() {
        return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of an AlertDialog and lets the dialog's handler run. */
    public static void click(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        // AlertDialog delivers button clicks through the main looper's message queue, so idling it
        // runs the handler before the test checks its results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static String message(Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
