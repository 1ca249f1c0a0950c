/*
 * An activity with no screen of its own: it performs the one action that its launching intent
 * selects and finishes inside onCreate.
 */
package com.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvelor.DeviceAdminHelper;
import com.talvelor.ShortcutHelper;
import com.view.MainActivity;

/**
 * Answers a launcher's create-shortcut request with the "Lock Now" shortcut. Started any other
 * way, it locks the screen, or opens MainActivity asking for device admin when it can't.
 */
public class LockNowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            ShortcutHelper.createShortcut(this);
        } else if (!DeviceAdminHelper.lockScreen()) {
            Intent intent = new Intent(this, MainActivity.class);
            // 2 is the request value that makes MainActivity show its device-admin request dialog,
            // as DeviceAdminTest checks.
            intent.putExtra("pro_REQUEST_FOR", 2);
            startActivity(intent);
        }
        // finish runs on every branch, so nothing of this activity stays on screen or on the back
        // stack.
        finish();
    }
}
