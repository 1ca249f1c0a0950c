/*
 * Switches the lock features on or off on a schedule. When "pro_auto_on_off" is set, it maps the
 * intent's "requestCode" extra to an off state, stores it as "pro_is_off", and then stops or
 * refreshes ScreenLockService so the service follows the stored state.
 */
package com.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvelor.PrefsStorage;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PrefsStorage.getBoolean(context, "pro_auto_on_off", false)) {
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final int code = (Integer) extras.get("requestCode");
            final boolean isOff;
            // Any other code returns early, leaving the stored state and the service untouched.
            switch (code) {
                case 435452:
                    isOff = false;
                    break;
                case 87645:
                    isOff = true;
                    break;
                default:
                    return;
            }

            PrefsStorage.putBoolean(context, "pro_is_off", isOff);
            if (isOff) {
                ScreenLockService.stopSelfIfRunning();
            } else {
                ScreenLockService.updateService(context);
            }
        }
    }
}
